package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.coroutineContext

class DefaultTransferCoordinator : TransferCoordinator {
    private var closing = false
    private lateinit var lock: Mutex
    private lateinit var error: MutableStateFlow<Throwable?>
    private lateinit var admission: TransferAdmission
    private lateinit var root: CompletableJob
    private lateinit var records: LinkedHashMap<String, TransferJob>
    private class Running(val job: Job, var session: SecureSession? = null)
    private val running = mutableMapOf<String, Running>()
    private val resumeRequests = mutableMapOf<String, Job>()
    private lateinit var confirmation: MutableStateFlow<IdentityConfirmation?>

    private suspend fun requestResume(job: TransferJob) {
        // Captured so the finally block can tell whether the pending request is still this
        // attempt's.
        val operation = coroutineContext.job
        try {
            withTimeout(30_000L) {
                connect(job.peer, requestedResume = true, latest = job)
            }
        } catch (failure: Throwable) {
            // NonCancellable so the state update and error still land when this attempt was itself
            // cancelled.
            withContext(NonCancellable) {
                lock.withLock {
                    val record = records.getValue(job.id)
                    // Another path may already have moved this job on or started it running; a
                    // late failure must not overwrite that state.
                    if (record.state == TransferJobState.CONNECTING && job.id !in running) {
                        if (failure !is CancellationException) error.value = failure
                        // Resolve, trust and identity failures fail the job outright; anything
                        // else pauses it for network.
                        val event = when (failure) {
                            is PeerResolveException -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
                            is TrustedPeerException -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
                            is IdentityMismatchException -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
                            else -> TransferJobEvent.Pause(TransferPauseReason.NETWORK)
                        }
                        update(job.id, event)
                    }
                }
            }
            throw failure
        } finally {
            withContext(NonCancellable) {
                lock.withLock {
                    // Only drop the pending request if it still belongs to this attempt.
                    if (resumeRequests[job.id] === operation) resumeRequests.remove(job.id)
                }
            }
        }
    }

    suspend fun close() {
        withContext(NonCancellable) {
            try {
                ready()
                val local: Map<String, Running>
                lock.withLock {
                    closing = true
                    records.toMap().forEach { (id, job) ->
                        if (!job.terminal && job.state != TransferJobState.PAUSED) {
                            update(id, TransferJobEvent.Pause(TransferPauseReason.BACKGROUND))
                        }
                    }
                    // Snapshot under the lock, so sessions are closed and jobs joined without
                    // holding it.
                    local = running.toMap()
                }
                admission.setReceivingEnabled(false)
                // Answers any pending identity confirmation with false, so its waiter is released.
                confirmation.value?.decision?.complete(false)
                local.values.forEach {
                    it.session?.close()
                    it.job.cancelAndJoin()
                }
            } finally {
                // Runs even if ready() or the pause pass throws.
                root.cancelAndJoin()
            }
        }
    }
}
