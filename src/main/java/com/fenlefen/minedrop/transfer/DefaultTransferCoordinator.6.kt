package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.DeviceUnavailable
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultTransferCoordinator(
    private val store: Store,
    private val connections: DeviceConnections,
) : TransferCoordinator {
    private val lock = Mutex()
    private val snapshots = MutableStateFlow<List<TransferJob>>(emptyList())
    private val unavailable = MutableStateFlow<Map<String, List<UnavailableContent>>>(emptyMap())
    private val records = linkedMapOf<String, TransferJob>()
    private val rowIds = mutableMapOf<String, Long>()
    private val retries = mutableMapOf<String, Int>()

    // Falls back to a direct endpoint when the primary target is unreachable.
    private suspend fun open(peer: Peer, draft: Outgoing): SecureSession =
        try { connections.open(peer, draft.target) } catch (failure: DeviceUnavailable) {
            val endpoint = draft.fallback ?: throw failure
            connections.open(
                peer,
                ConnectionTarget.Direct(endpoint, peer.name, DiscoveryTxt.identityHint(DeviceIdentity(peer.static_public))),
            )
        }

    private suspend fun progress(id: String, progress: TransferProgress) = lock.withLock {
        // Progress is never persisted and is dropped once the job has left TRANSFERRING, such as a
        // late update after a pause.
        if (records.getValue(id).state == TransferJobState.TRANSFERRING) update(id, TransferJobEvent.Progress(progress), false)
    }

    private suspend fun finish(id: String, report: TransferReport) = lock.withLock {
        // A job still transferring first passes through VerifyContent, so Finish never skips
        // verification.
        if (records.getValue(id).state == TransferJobState.TRANSFERRING) update(id, TransferJobEvent.VerifyContent)
        update(id, TransferJobEvent.Finish(report.items))
    }

    private suspend fun change(id: String, event: TransferJobEvent) = lock.withLock { update(id, event) }

    private fun update(id: String, event: TransferJobEvent, persist: Boolean = true) {
        val job = records.getValue(id).transition(event)
        // Stored before the record is replaced, so a store failure leaves memory and snapshots
        // unchanged.
        if (persist) persist(job)
        records[id] = job
        publish()
    }

    private fun persist(job: TransferJob) {
        val row = rowIds[job.id]
        when {
            row != null -> store.transfers.state(row, job.state, job.pauseReason, job.rejection, job.failure)
            // A job with no row id and no peer is saved as a draft; otherwise nothing is stored.
            job.peer == null -> store.transfers.draftState(job)
        }
    }

    /**
     * Newest first, since records keeps insertion order.
     */
    private fun publish() { snapshots.value = records.values.toList().asReversed() }

    // A busy peer on an already approved transfer pauses the job and is retried while fewer than two retries were made.
    private suspend fun declined(id: String, reason: TransferRejection) {
        var recover = false
        lock.withLock {
            val approved = rowIds[id]?.let { store.transfers.get(it).approval_epoch } != null
            val transient = reason == TransferRejection.BUSY && approved
            update(id, if (transient) TransferJobEvent.Pause(TransferPauseReason.NETWORK) else TransferJobEvent.Reject(reason))
            // Counts 0 and 1 allow a retry; at 2 the job stays paused.
            recover = transient && (retries[id] ?: 0) < 2
        }
        // Runs after the lock is released because kotlinx Mutex is not reentrant, so a retry that
        // locks again would otherwise suspend forever.
        if (recover) retryLater(id)
    }
}
