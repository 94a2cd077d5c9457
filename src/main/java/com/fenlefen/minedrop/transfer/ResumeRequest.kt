package com.fenlefen.minedrop.transfer

/** Asks the job's peer to resume the job. */
internal suspend fun DefaultTransferCoordinator.resumeRequest(job: TransferJob) {
    // The returned snapshot is discarded; only completion or an exception reaches the caller.
    requestResume(job)
}
