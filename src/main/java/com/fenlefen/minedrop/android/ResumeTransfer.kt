package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator

/**
 * A null id is passed to the coordinator unchanged.
 */
private suspend fun resumeTransfer(coordinator: DefaultTransferCoordinator, id: String?) {
    coordinator.resume(id)
}
