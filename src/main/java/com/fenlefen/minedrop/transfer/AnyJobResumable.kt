/*
 * Returns true when the snapshot lists this job's id outside the CONNECTING state.
 */
package com.fenlefen.minedrop.transfer

internal fun anyJobResumable(snapshot: List<TransferJob>, job: TransferJob): Boolean =
    snapshot.any { (it.id == job.id) && it.state != TransferJobState.CONNECTING }
