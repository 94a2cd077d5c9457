package com.fenlefen.minedrop.transfer

/**
 * Forwards each progress update of a received transfer to the coordinator under its key.
 */
internal class ReportProgress(
    private val coordinator: DefaultTransferCoordinator,
    private val id: String,
) : suspend (TransferProgress) -> Unit {
    override suspend fun invoke(progress: TransferProgress) {
        // Every update goes under the one id this instance holds.
        coordinator.progress(id, progress)
    }
}
