package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.TransferStore
import com.fenlefen.minedrop.store.Transfer_job

/**
 * Records how a send ended: cancelled when [failure] is a cancellation, otherwise
 * paused for a network loss. Best-effort: an error while recording is attached
 * to [failure] as suppressed.
 */
internal suspend fun settleFailure(
  failure: Throwable,
  journal: TransferStore,
  job: Transfer_job,
) {
  // Recording is best-effort. Any Exception from the journal is caught so that the caller still
  // sees the original failure.
  try {
    if (failure is TransferCancelled) {
      journal.state(job.id, TransferJobState.CANCELLED)
    } else {
      journal.state(job.id, TransferJobState.PAUSED, TransferPauseReason.NETWORK)
    }
  } catch (e: Exception) {
    // The journal error is attached to the original failure as suppressed, so it is not lost.
    failure.addSuppressed(e)
  }
}
