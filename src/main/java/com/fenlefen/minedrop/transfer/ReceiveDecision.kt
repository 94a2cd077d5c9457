/*
 * Accepts the job, receives into a sink at the approved destination, then finishes the job with
 * the result.
 */
package com.fenlefen.minedrop.transfer

internal suspend fun DefaultTransferCoordinator.receiveDecision(
    approved: ApprovedTransfer,
    id: String?,
) {
    // A null id throws before any state change.
    val key = checkNotNull(id)
    change(key, TransferJobEvent.Accepted)
    val sink = createSink(
        approved.manifest,
        approved.remoteIdentity,
        checkNotNull(approved.destination),
    )
    finish(key, TransferReceiver.receive(approved, sink, ReportProgress(this, key)))
}
