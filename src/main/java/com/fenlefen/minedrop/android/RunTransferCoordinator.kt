/*
 * Runs the transfer watchers for a coordinator in a child scope and suspends until they finish,
 * returning at once when the coordinator is null.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import kotlinx.coroutines.coroutineScope

internal suspend fun AndroidTransferController.runTransferCoordinator(coordinator: DefaultTransferCoordinator?) {
    coordinator ?: return
    coroutineScope { TransferWatchers(this@runTransferCoordinator, coordinator).watch() }
}
