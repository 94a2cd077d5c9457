package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.PairingVerificationFailed
import com.fenlefen.minedrop.session.PairingVerificationFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultTransferCoordinator(
    private val store: TransferJobStore,
    private val results: TransferResultStore,
    private val chunks: ChunkStore,
    private val transport: SecureTransport,
    private val enforcer: TransferStorageEnforcer,
    private val content: TransferContentStore = SafTransferContentStore(transport.context),
    private val cache: ChunkCache = InMemoryChunkCache(),
    private val inventory: StagedFileCleanup = AndroidStagedFileCleanup(transport.context),
) : TransferCoordinator {

    private val lock = Mutex()
    private val records = linkedMapOf<String, TransferJob>()
    private val retries = mutableMapOf<String, Int>()
    private val runtime = CoroutineScope(Dispatchers.Default)
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val error = MutableStateFlow<Throwable?>(null)

    private suspend fun failed(id: String, failure: Throwable) {
        // NonCancellable lets the state update and persist finish even when the failure is itself
        // a cancellation of the calling coroutine.
        withContext(NonCancellable) {
            val retry = lock.withLock {
                val current = records.getValue(id)
                // A job already finished or paused keeps its state, so a failure from the aborted
                // work cannot overwrite a user or background pause.
                if (current.terminal || current.state == TransferJobState.PAUSED) {
                    persist(current)
                    return@withLock false
                }
                // Cancellation is not reported as an error.
                if (failure !is CancellationException) error.value = failure
                val event = when (failure) {
                    is CancellationException -> TransferJobEvent.Cancel
                    is ContentPreflightFailed -> TransferJobEvent.Fail(when {
                        // One changed source is enough to report SOURCE_CHANGED, even if other
                        // entries were only revoked.
                        failure.unavailable.any { it.reason == ContentAccessFailure.SOURCE_CHANGED } ->
                            TransferFailure.SOURCE_CHANGED
                        else -> TransferFailure.ACCESS_REVOKED
                    })
                    is IdentityRotated,
                    is TransferIdentityMismatch,
                    is PhraseMismatch -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
                    is PairingVerificationFailed -> TransferJobEvent.Fail(
                        if (failure.reason == PairingVerificationFailure.TIMED_OUT) TransferFailure.TIMED_OUT
                        else TransferFailure.IDENTITY_MISMATCH,
                    )
                    is PairingProtocolException -> TransferJobEvent.Fail(TransferFailure.PROTOCOL_ERROR)
                    is AppBackgrounded -> TransferJobEvent.Pause(TransferPauseReason.BACKGROUND)
                    is NetworkLost -> TransferJobEvent.Pause(TransferPauseReason.NETWORK)
                    is TransferStorageException -> TransferJobEvent.Fail(failure.reason)
                    else -> TransferJobEvent.Fail(TransferFailure.IO_ERROR)
                }
                // Only a network pause on a send with fewer than two prior retries schedules
                // another try, so each id gets at most two automatic retries.
                update(id, event)
                // Sends paused by a lost network are retried automatically a limited number of times.
                event is TransferJobEvent.Pause &&
                    event.reason == TransferPauseReason.NETWORK &&
                    current.direction == TransferDirection.SEND &&
                    (retries[id] ?: 0) < 2
            }
            if (retry) retryLater(id)
        }
    }

    private fun retryLater(id: String) {
        runtime.launch {
            // The counter is bumped under the lock, so the first retry waits 750 ms and the second
            // 1500 ms.
            val attempt = lock.withLock { ((retries[id] ?: 0) + 1).also { retries[id] = it } }
            // Back off longer with each attempt.
            delay(750L * attempt)
            lock.withLock {
                val current = records.getValue(id)
                // Resume only if the job is still paused for the network; a user pause or cancel
                // made during the delay is kept.
                if (current.pauseReason == TransferPauseReason.NETWORK) {
                    update(id, TransferJobEvent.Resume(senderReady = true))
                }
            }
            // The wake channel is conflated, so several pending signals collapse into one.
            wake.trySend(Unit)
        }
    }

    override suspend fun pause(transferId: String) =
        stop(transferId, TransferJobEvent.Pause(TransferPauseReason.USER))

    suspend fun pauseForBackground(transferId: String) =
        stop(transferId, TransferJobEvent.Pause(TransferPauseReason.BACKGROUND))

    override suspend fun cancel(transferId: String) =
        stop(transferId, TransferJobEvent.Cancel)
}
