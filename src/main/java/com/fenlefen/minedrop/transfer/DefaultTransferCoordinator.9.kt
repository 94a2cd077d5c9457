package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.TransferBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

data class TransferProgress(
    val transferId: String,
    val direction: TransferDirection,
    val peerDisplayName: String,
    val state: TransferJobState,
    val resultMessage: String,
    val resumable: Boolean,
    val pauseReason: TransferPauseReason?,
    val fileCount: Int,
    val verifiedBytes: ULong,
    val totalBytes: ULong,
)

enum class TransferRejection {
    NOT_TRUSTED,
    WRONG_DIRECTION,
    WRONG_MANIFEST,
    FILE_DECLINED,
    NETWORK_CHANGED,
    RECEIVING_DISABLED,
}

data class BackgroundTransferSnapshot internal constructor(
    internal val identity: DeviceIdentity,
    internal val permissions: List<BackgroundTransferPermission>,
)

internal data class BackgroundTransferPermission(
    val id: String,
    val peer: DeviceIdentity,
    val binding: TransferBinding,
    val trustEpoch: Long,
)

class TransferRejected(
    val reason: TransferRejection,
) : RuntimeException(reason.name)

class TransferResumeRejected(
    val reason: TransferRejection,
) : RuntimeException(reason.name)

class DefaultTransferCoordinator(
    private val store: Store,
) : TransferCoordinator {
    private val lock = Mutex()
    private val error = MutableStateFlow<Throwable?>(null)
    /**
     * SupervisorJob keeps one failed resume coroutine from cancelling the others launched here.
     */
    private val runtime = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val rowIds = mutableMapOf<String, Long>()
    /**
     * A rendezvous channel has no buffer, so trySend only delivers when a receiver is already
     * waiting; otherwise the wake-up is dropped.
     */
    private val wake = Channel<Unit>(Channel.RENDEZVOUS)
    private val records = linkedMapOf<String, TransferJob>()
    private val resumeRequests = mutableMapOf<String, Job>()
    private val retries = mutableMapOf<String, Int>()
    private var closing = false
    private suspend fun resume(transferId: String, automatic: Boolean) = withContext(Dispatchers.Default) {
        ready()
        val request = lock.withLock {
            if (closing) throw IllegalStateException("transfer coordinator is closed")
            val record = records.getValue(transferId)
            // A transfer that is no longer paused makes a repeated resume a no-op rather than an
            // error.
            if (record.state != TransferJobState.PAUSED) return@withContext
            if (record.direction == TransferDirection.RECEIVE && !receivingEnabled) {
                throw TransferResumeRejected(TransferRejection.RECEIVING_DISABLED)
            }
            update(transferId, TransferJobEvent.Resume(automatic))
            retries.remove(transferId)
            if (record.direction == TransferDirection.RECEIVE) {
                // The request is created lazily and registered under the lock, so it cannot run
                // before the state change and map entry exist.
                runtime.async(start = CoroutineStart.LAZY) { runRequest(record) }.also { resumeRequests[transferId] = it }
            } else {
                null
            }
        }
        // Waking, starting and awaiting happen after the lock is released, so a long receive never
        // holds the mutex.
        wake.trySend(Unit)
        request?.let {
            it.start()
            it.await()
        }
    }

    /**
     * NonCancellable lets the closing flag and close() complete even if the caller is cancelled
     * midway.
     */
    suspend fun checkpointForBackground(): BackgroundTransferSnapshot = withContext(NonCancellable) {
        ready()
        val snapshot = lock.withLock {
            if (closing) throw IllegalStateException("transfer coordinator is closed")
            // Setting closing inside the lock makes every later resume or background resume fail
            // instead of racing the checkpoint.
            closing = true
            val permissions = records.values.mapNotNull { job ->
                if (job.terminal || job.pauseReason in setOf(TransferPauseReason.USER, TransferPauseReason.PROCESS_RESTART)) {
                    return@mapNotNull null
                }
                val peer = job.peer ?: return@mapNotNull null
                val peerRow = store.peerByKey(peer.staticPublic) ?: return@mapNotNull null
                val transferId = rowIds[job.id] ?: return@mapNotNull null
                val transfer = store.transfers.get(transferId) ?: return@mapNotNull null
                // An approval from an older trust epoch means trust changed after approval, so the
                // transfer is left out.
                if (transfer.approval_epoch != peerRow.trust_epoch) return@mapNotNull null
                BackgroundTransferPermission(job.id, peer, TransferBinding.of(job.manifest), peerRow.trust_epoch)
            }
            BackgroundTransferSnapshot(
                DeviceIdentity(store.identity { X25519.keyPair() }.publicKey),
                permissions,
            )
        }
        close()
        snapshot
    }

    suspend fun resumeBackground(snapshot: BackgroundTransferSnapshot) {
        ready()
        val resumed = lock.withLock {
            if (closing) throw IllegalStateException("transfer coordinator is closed")
            // A snapshot only applies to the device identity that produced it.
            require(snapshot.identity == DeviceIdentity(store.identity { X25519.keyPair() }.publicKey)) {
                "background snapshot belongs to another device"
            }
            snapshot.permissions.mapNotNull { permission ->
                val record = records[permission.id] ?: return@mapNotNull null
                if (
                    record.state != TransferJobState.PAUSED ||
                    record.pauseReason == TransferPauseReason.USER ||
                    record.peer != permission.peer ||
                    TransferBinding.of(record.manifest) != permission.binding
                ) {
                    return@mapNotNull null
                }
                val peer = store.peerByKey(permission.peer.staticPublic) ?: return@mapNotNull null
                val transferId = rowIds[record.id] ?: return@mapNotNull null
                val transfer = store.transfers.get(transferId) ?: return@mapNotNull null
                if (
                    peer.trust_epoch != permission.trustEpoch ||
                    transfer.approval_epoch != permission.trustEpoch ||
                    (record.direction == TransferDirection.RECEIVE && !receivingEnabled)
                ) {
                    return@mapNotNull null
                }
                // Each surviving transfer is re-marked as paused for BACKGROUND before its
                // automatic resume.
                update(record.id, TransferJobEvent.Pause(TransferPauseReason.BACKGROUND))
                record.id
            }
        }
        // Resumes run outside the lock, one coroutine each; failures go to the error flow while
        // cancellation still propagates.
        resumed.forEach { transaction ->
            runtime.launch {
                try {
                    resume(transaction, automatic = true)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (failure: Exception) {
                    error.value = failure
                }
            }
        }
    }
}
