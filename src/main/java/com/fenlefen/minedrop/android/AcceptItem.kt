/*
 * Passes acceptance of the item with the given id straight to the transfer coordinator.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator

internal suspend fun acceptItem(coordinator: DefaultTransferCoordinator, id: String) {
    coordinator.accept(id)
}
