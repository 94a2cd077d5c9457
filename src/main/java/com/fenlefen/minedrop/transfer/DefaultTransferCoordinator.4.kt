package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.TransferBinding
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows one part of DefaultTransferCoordinator: the resume-request check that
// decides whether an outgoing transfer may be resumed for a remote device.
// Members used here but declared in other parts of the class:
//   fun update(id: String, event: TransferJobEvent, z: Boolean = false)
//   private class Outgoing
//   private class Running
class DefaultTransferCoordinator(
    private val store: Store,
) : TransferCoordinator {

    private val lock = Mutex()
    /**
     * Conflated, so wakes that have not been consumed collapse into one.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** In-memory job records, keyed by transfer id. */
    private val records = LinkedHashMap<String, TransferJob>()

    /** Persisted row ids for the records above, keyed by job id. */
    private val rowIds = mutableMapOf<String, Long>()

    /** Outgoing transfers, keyed by job id. */
    private val outgoing = LinkedHashMap<String, Outgoing>()

    /** Transfers currently being sent, keyed by job id. */
    private val running = mutableMapOf<String, Running>()

    /** Retry counters, keyed by job id. */
    private val retries = mutableMapOf<String, Int>()

    /** The admission gate. */
    private val admission: TransferAdmission = PersistentTransferAdmission(store)

    private var closing = false

    private suspend fun resumeRequested(remote: DeviceIdentity, binding: TransferBinding): TransferRejection? {
        val decision = lock.withLock {
            val job = records[binding.transferId]
            val remotePeer = store.peerByKey(remote.staticPublic)
            val row = job?.let { rowIds[it.id]?.let { rowId -> store.transfers.get(rowId) } }
            when {
                // No resumes while closing.
                closing -> TransferRejection.BUSY
                job == null ->
                    TransferRejection.DECLINED
                job.direction != TransferDirection.SEND || job.peer != remote || job.terminal ->
                    TransferRejection.DECLINED
                job.id !in outgoing ->
                    TransferRejection.DECLINED
                // The binding must equal the one derived from the job's manifest.
                TransferBinding.of(job.manifest) != binding || remotePeer == null ->
                    TransferRejection.DECLINED
                // Resume also needs the approval epoch stored on the job's row to equal the peer's
                // current trust epoch. Any trust change since approval forces a decline.
                row == null || row.approval_epoch != remotePeer.trust_epoch ->
                    TransferRejection.DECLINED
                // Only network or background pauses may resume under an existing approval.
                job.state == TransferJobState.PAUSED ->
                    if (job.pauseReason !in setOf(TransferPauseReason.NETWORK, TransferPauseReason.BACKGROUND))
                        TransferRejection.DECLINED
                    else if (admission.busy && !running.containsKey(job.id)) TransferRejection.BUSY
                    else {
                        update(job.id, TransferJobEvent.Resume(byPeer = true))
                        // An accepted resume clears this job's retry counter.
                        retries.remove(job.id)
                        null
                    }
                // Not paused: admitted unless the gate is busy with another transfer.
                admission.busy && !running.containsKey(job.id) -> TransferRejection.BUSY
                else -> {
                    retries.remove(job.id)
                    null
                }
            }
        }
        // The wake signal is sent only on acceptance and after the lock is released. trySend never
        // suspends, and the conflated channel merges repeated wakes into one.
        if (decision == null) wake.trySend(Unit)
        return decision
    }

}
