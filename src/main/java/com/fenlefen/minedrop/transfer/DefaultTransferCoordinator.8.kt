package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.store.Store
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultTransferCoordinator(
    val store: Store,
    val createSink: (TransferManifest, DeviceIdentity, String) -> TransferSink,
) : TransferCoordinator {
    /** The work running for one job, with its session once one is attached. */
    private class Running(
        val job: Job,
        // Null until a secure session is attached.
        var session: SecureSession? = null,
    )

    private val lock = Mutex()
    /**
     * Conflated, so repeated wake signals merge into one, and trySend never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val records = LinkedHashMap<String, TransferJob>()
    private val rowIds = mutableMapOf<String, Long>()
    private val running = mutableMapOf<String, Running>()
    private val resumeRequests = mutableMapOf<String, Job>()

    private suspend fun stop(id: String, event: TransferJobEvent) {
        withContext(Dispatchers.Default) {
            ready()
            // The lock is held only for state changes and is released before the session and job
            // calls below, which may suspend.
            val operation = lock.withLock {
                // Stopping a job that has already ended does nothing; getValue throws if the id is
                // unknown.
                if (records.getValue(id).terminal) return@withContext
                update(id, event)
                running[id]
            }

            if (event == TransferJobEvent.Cancel && operation != null) {
                // Tell the peer about the cancellation while the session is still open.
                operation.session?.let {
                    val manifest = lock.withLock { records.getValue(id).manifest }
                    notifyCancellation(it, manifest)
                }
            }
            operation?.session?.close()
            operation?.job?.cancelAndJoin()
            // A pending resume request is awaited too, so it finishes before the final state is
            // saved.
            lock.withLock { resumeRequests[id] }?.cancelAndJoin()

            // Saved only after all work has stopped.
            lock.withLock { persist(records.getValue(id)) }
            if (event != TransferJobEvent.Cancel) {
                wake.trySend(Unit)
                return@withContext
            }

            val job = lock.withLock { records.getValue(id) }
            val rowId = lock.withLock { rowIds[id] }
            // Without a stored row or destination root, no sink cleanup runs.
            val row = rowId?.let { store.transfers.get(it) }
            // A cancelled receive lets its sink clean up the destination.
            if (
                job.direction == TransferDirection.RECEIVE &&
                row?.destination_root != null
            ) {
                // checkNotNull throws if a receive job has no peer.
                val sink =
                    createSink(
                        job.manifest,
                        checkNotNull(job.peer),
                        row.destination_root,
                    )
                sink.cancel()
            }
            wake.trySend(Unit)
        }
    }

    private suspend fun notifyCancellation(session: SecureSession, manifest: TransferManifest) {
        // Runs to the end even when the caller is being cancelled.
        withContext(NonCancellable) {
            session.sendCancel(manifest)
        }
    }

    override suspend fun resume(transferId: String) {
        resume(transferId, automatic = false)
    }
}
