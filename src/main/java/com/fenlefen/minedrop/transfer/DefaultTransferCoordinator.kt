package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.store.Store
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultTransferCoordinator(
    scope: CoroutineScope,
    private val store: Store,
    private val connections: DeviceConnections,
    private val contentAccess: ContentReader,
    destination: () -> String,
    private val createSink: (TransferManifest, DeviceIdentity, String) -> TransferSink,
) : TransferCoordinator {
    private val lock = Mutex()
    private val identityLock = Mutex()
    private var closing = false

    private val snapshots = MutableStateFlow<List<TransferJob>>(emptyList())
    override val jobs: StateFlow<List<TransferJob>> = snapshots.asStateFlow()
    private val confirmation = MutableStateFlow<IdentityConfirmation?>(null)
    val verification: StateFlow<IdentityConfirmation?> = confirmation.asStateFlow()
    private val error = MutableStateFlow<Throwable?>(null)
    val lastError: StateFlow<Throwable?> = error.asStateFlow()
    private val unavailable = MutableStateFlow<Map<String, List<UnavailableContent>>>(emptyMap())
    val unavailableContent: StateFlow<Map<String, List<UnavailableContent>>> =
        unavailable.asStateFlow()
    private val admission = TransferAdmission(destination, store = store.transfers)
    val incoming: StateFlow<IncomingTransfer?> = admission.incoming
    var receivingEnabled: Boolean
        get() = admission.receivingEnabled
        set(value) {
            admission.receivingEnabled = value
        }
    /**
     * Parented to the caller's job so cancelling the caller's scope cancels every transfer, while
     * one failed child leaves its siblings running.
     */
    private val root = SupervisorJob(scope.coroutineContext[Job])
    private val runtime = CoroutineScope(
        scope.coroutineContext + root + Dispatchers.Default +
            CoroutineExceptionHandler { _, throwable ->
                error.value = throwable
                publish()
            },
    )
    /**
     * Conflated, so wake signals sent while a transfer runs collapse into a single pending wake.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val records = linkedMapOf<String, TransferJob>()
    private val rowIds = mutableMapOf<String, Long>()
    private val outgoing = linkedMapOf<String, Outgoing>()
    private val running = mutableMapOf<String, Running>()
    private val resumeRequests = mutableMapOf<String, Job>()
    private val retries = mutableMapOf<String, Int>()

    private class Running(val job: Job, var session: SecureSession? = null)

    // Restores persisted jobs and drafts, re-queuing unfinished outgoing transfers.
    private val initialized = runtime.async {
        lock.withLock {
            store.transfers.recoverInterrupted()
            // Walks the stored rows in reverse, and records and outgoing keep that order, so the
            // wake loop's first eligible key follows it. Drafts are appended after these rows.
            for (row in store.transfers.all().asReversed()) {
                val job = store.transfers.job(row.id)
                records[job.id] = job
                rowIds[job.id] = row.id
                if (job.direction == TransferDirection.SEND && job.terminal.not()) {
                    val endpoint = store.peerByKey(row.remote_key)?.let { peer ->
                        peer.last_host?.let { host -> peer.last_port?.let { DeviceEndpoint(host, it.toInt()) } }
                    }
                    outgoing[job.id] = Outgoing(
                        SelectedContent(job.manifest, store.transfers.sources(row.id)),
                        ConnectionTarget.Nearby("mdns:${DiscoveryTxt.identityHint(checkNotNull(job.peer))}"),
                        row.remote_name,
                        endpoint,
                    )
                }
            }
            for (draft in store.transfers.drafts().asReversed()) {
                // A draft sharing an id with a stored job fails initialization.
                check(draft.job.id !in records) { "draft was already paired" }
                records[draft.job.id] = draft.job
                if (!draft.job.terminal) {
                    outgoing[draft.job.id] = Outgoing(draft.content, draft.target, draft.name)
                }
            }
            publish()
        }
    }

    init {
        // Starts one waiting outgoing transfer per wake signal while a sending slot is free.
        runtime.launch {
            initialized.await()
            for (sendWake in wake) {
                val next = lock.withLock {
                    if (closing) return@withLock null
                    // Only queued or connecting jobs that are not already running are started.
                    val id = outgoing.keys.firstOrNull {
                        it !in running && records.getValue(it).state in setOf(
                            TransferJobState.QUEUED,
                            TransferJobState.CONNECTING,
                        )
                    } ?: return@withLock null
                    // With no free sending slot, nothing starts until the next wake.
                    val slot = admission.reserveSending() ?: return@withLock null
                    // Created lazily under the lock so running holds the entry before the transfer
                    // can run. It starts outside the lock because Mutex is not reentrant and
                    // transferNext may need it.
                    runtime.launch(start = CoroutineStart.LAZY) { transferNext(id, slot) }
                        .also { running[id] = Running(it) }
                } ?: continue
                next.start()
                // Joining means this loop drives one transfer at a time.
                next.join()
            }
        }
    }

    suspend fun ready(): Unit = initialized.await()
}
