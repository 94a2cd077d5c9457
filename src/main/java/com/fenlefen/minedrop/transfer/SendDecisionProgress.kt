package com.fenlefen.minedrop.transfer

/**
 * Reports the decision state through progress under the same fileId.
 */
private suspend fun DefaultTransferCoordinator.sendDecisionProgress(fileId: String, state: TransferProgress) {
    progress(fileId, state)
}
