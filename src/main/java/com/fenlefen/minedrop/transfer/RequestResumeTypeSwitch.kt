package com.fenlefen.minedrop.transfer

/**
 * The result is the first snapshot showing the job past CONNECTING.
 */
internal suspend fun DefaultTransferCoordinator.requestResume(job: TransferJob): List<TransferJob> =
    requestResumeJobs(job)
