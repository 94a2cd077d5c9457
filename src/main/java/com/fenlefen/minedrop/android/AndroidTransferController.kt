/*
 * Runs the Android side of the transfer feature: it publishes one GeneralTransferState flow to the
 * UI and turns UI actions into coroutines launched through perform. start opens the store and a
 * DefaultTransferCoordinator, binds the TCP listener and advertises the device. background and
 * stopUnlocked tear all of that down in reverse order, all under the lifecycle mutex. Content
 * picks and shares build the selection list under the selection mutex, and send hands that list to
 * the coordinator. withForeground and updateForeground track which jobs keep the foreground
 * service running, using a generation counter to ignore stale service callbacks.
 */
package com.fenlefen.minedrop.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import com.fenlefen.minedrop.device.AndroidDiscoveryService
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.session.Listener
import com.fenlefen.minedrop.session.PairUriException
import com.fenlefen.minedrop.session.SessionConfig
import com.fenlefen.minedrop.session.TcpListener
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.session.TrustedConnectionHandler
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.AndroidDocumentContentAccess
import com.fenlefen.minedrop.transfer.AssetReader
import com.fenlefen.minedrop.transfer.BackgroundTransferSnapshot
import com.fenlefen.minedrop.transfer.ContentManifestBuilder
import com.fenlefen.minedrop.transfer.ContentReader
import com.fenlefen.minedrop.transfer.ContentReference
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.FileContentAccess
import com.fenlefen.minedrop.transfer.FileTransferSink
import com.fenlefen.minedrop.transfer.InlineContentAccess
import com.fenlefen.minedrop.transfer.NoAvailableContent
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferCancelled
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.transfer.mediaTypeFromName
import com.fenlefen.minedrop.ui.ContentChoice
import com.fenlefen.minedrop.ui.GeneralJob
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import com.fenlefen.minedrop.ui.SelectedDevice
import com.fenlefen.minedrop.ui.TextPreview
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Android implementation of [GeneralTransferActions].
 *
 * The [lifecycle] mutex serialises lifecycle commands; the [selection] mutex serialises
 * changes to the selected content.
 */
internal class AndroidTransferController(
    context: Context,
    internal val stateDirectory: String = File(context.filesDir, "MineDrop").path,
    private val destination: Path = ReceivedFiles.root(context),
    internal val discovery: DiscoveryService = AndroidDiscoveryService(context),
    internal val preferences: SharedPreferences? = context.getSharedPreferences("minedrop", Context.MODE_PRIVATE),
    initialName: String = Build.MODEL,
    // The listener binds where the "listenHost" preference points, or on every interface.
    private val listenHost: String = preferences?.getString("listenHost", null) ?: InetSocketAddress(0).address.hostAddress!!,
    private val permitted: () -> Boolean = { AndroidDiscoveryService.hasLocalNetworkPermission(context) },
    private val startForegroundService: (Long) -> Unit = { generation -> TransferService.start(context, generation) },
) : GeneralTransferActions {
    // Application context, used for the content resolver, string resources, the clipboard and the
    // share drafts.
    internal val app = context.applicationContext
    // SupervisorJob keeps one failed action from cancelling its siblings. Main.immediate starts
    // launched work without a dispatch when the caller is already on the main thread.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // send takes selection before lifecycle, while start releases lifecycle before it takes
    // selection, so no path holds both locks in the opposite order.
    internal val lifecycle = Mutex()
    private val selection = Mutex()
    internal val gallery = Mutex()
    // The name comes from preferences, then from initialName. If it fails validName, "Android" is
    // used instead. With no preferences or no stored key, receiving starts as true.
    internal val mutable =
        MutableStateFlow(
            GeneralTransferState(
                name = (preferences?.getString("deviceName", null) ?: initialName).takeIf { validName(it) } ?: "Android",
                destination = destination.toString(),
                destinationLabel = "Dosyalar · MineDrop · Alınanlar",
                false,
                receiving = preferences?.getBoolean("receiving", true) ?: true,
            )
        )
    val state: StateFlow<GeneralTransferState> = mutable.asStateFlow()
    // Reported as false, and showQr rejects every legacy request anyway.
    override var supportsLegacyQr: Boolean = false
        private set
    // Null means no QR dialog is open. showQr and scanQr set a mode, and readQr and dismissQr
    // clear it.
    private val _qr = MutableStateFlow<AndroidQrState?>(null)
    val qrState: StateFlow<AndroidQrState?> = _qr.asStateFlow()
    // Non-null while the foreground service is treated as running. It carries that run's
    // generation and the job shown in its notification.
    private val _foregroundWork = MutableStateFlow<ForegroundTransfer?>(null)
    val foregroundWork: StateFlow<ForegroundTransfer?> = _foregroundWork.asStateFlow()
    // Ids of jobs that keep the service alive. updateForeground drops ids once their job is
    // terminal or paused for a reason other than the network.
    private val foregroundJobs = mutableSetOf<String>()
    // Ids whose withForeground action is still running. They are kept even before the coordinator
    // lists the job, so the service is not dropped early.
    private val foregroundPending = mutableSetOf<String>()
    // Bumped on every service start. Example: after starts 3 and 4, a serviceStopped(3) arriving
    // late is ignored because 4 is current.
    private var foregroundGeneration = 0L
    // Set by foreground() and cleared by background(). It decides whether losing the foreground
    // service also stops networking.
    private var visible = false
    val contentAccess = AndroidDocumentContentAccess(app)
    private val inline = InlineContentAccess()
    private val files = FileContentAccess()
    // Share drafts are kept under stateDirectory/ShareDrafts.
    private val shares = AndroidShareDrafts(app, Paths.get(stateDirectory).resolve("ShareDrafts"))
    // Transfer ids of selections that came from shares. appendShared uses it to skip duplicates,
    // and send uses it to bind drafts.
    private val sharedSelections = mutableSetOf<String>()
    // Null at first, so the first publishDetails always passes the job list to shares.pending.
    private var cleanedTerminalIds: Set<String>? = null
    // Null at first, so the first publishDetails always notifies the received-files listing.
    private var publishedFiles: Set<Pair<String, String>>? = null
    internal val galleryAccess = AndroidGalleryAccess(app)
    // Routes each reference to the access that owns its token scheme.
    private val reader =
        object : ContentReader {
            // A token with neither the "inline:" nor the "file:" prefix falls through to the
            // document access.
            override suspend fun retain(reference: ContentReference): ContentReference =
                when {
                    reference.token.startsWith("inline:") -> inline.retain(reference)
                    reference.token.startsWith("file:") -> files.retain(reference)
                    else -> contentAccess.retain(reference)
                }
            override suspend fun open(reference: ContentReference): AssetReader =
                when {
                    reference.token.startsWith("inline:") -> inline.open(reference)
                    reference.token.startsWith("file:") -> files.open(reference)
                    else -> contentAccess.open(reference)
                }
        }
    // Holds the running coordinator, or null when stopped. Setting a new value makes the collector
    // in init cancel runTransferCoordinator for the old one.
    internal val coordinators = MutableStateFlow<DefaultTransferCoordinator?>(null)
    internal var listener: Listener? = null
    private var listenerJob: Job? = null
    // The record currently advertised. While it is null, refreshAddress publishes no connection
    // address.
    private var advertisement: DeviceAdvertisement? = null
    private var store: Store? = null
    // Checkpoint taken when going to the background. The next successful start consumes it after
    // binding.
    private var backgroundSnapshot: BackgroundTransferSnapshot? = null
    // The pending two-second timer that releases network-paused jobs from the foreground service.
    private var networkGrace: Job? = null
    // Set by continueAvailable and reset by every new selection or send. It is passed to
    // ContentManifestBuilder.build.
    private var partialAllowed = false
    // These callbacks are wired by the host UI. While one is null, the matching action does
    // nothing.
    var onChooseContent: ((ContentChoice) -> Unit)? = null
    var onOpenReceived: (() -> Unit)? = null
    var onOpenFile: ((Uri, String) -> Unit)? = null
    var onOpenLink: ((String) -> Unit)? = null
    var onRequestNetwork: (() -> Unit)? = null
    var onRequestNotifications: (() -> Unit)? = null

    init {
        scope.launch {
            // Each discovery state change is handled by DiscoveryStateCollector for this
            // controller.
            discovery.state.collect(DiscoveryStateCollector(this@AndroidTransferController))
        }
        scope.launch {
            // collectLatest cancels the previous coordinator's run loop when a new coordinator or
            // null is published.
            coordinators.collectLatest { coordinator ->
                runTransferCoordinator(coordinator)
            }
        }
    }

    // Runs saveMedia through perform, so the caller gets no result and failures go through
    // performAction.
    override val saveMediaToGallery: (String, String) -> Unit = { jobId, entryId ->
        perform { saveMedia(jobId, entryId) }
    }

    // Launches block on the controller scope inside performAction and returns the Job. Callers
    // that ignore the Job get fire-and-forget behaviour.
    private fun perform(block: suspend () -> Unit): Job =
        scope.launch {
            performAction(block)
        }

    // Opens the store and coordinator, then binds the incoming listener and advertises the device.
    fun start(): Job = perform {
        lifecycle.withLock {
            // If permission was revoked while a listener is bound, everything is torn down first.
            // Because that clears store, a fresh store and coordinator are opened below.
            if (!permitted() && listener != null) stopUnlocked()
            // An already open store is reused. Otherwise it is opened on the IO dispatcher and
            // kept.
            val opened = store ?: withContext(Dispatchers.IO) { openControllerStore(this@AndroidTransferController) }.also { store = it }
            // The existing coordinator is reused. A new one gets a sink factory that writes each
            // incoming manifest under its target path through FileTransferSink.
            val coordinator = coordinators.value ?: DefaultTransferCoordinator(
                scope,
                opened,
                DeviceConnections(discovery, opened, state.value.name),
                reader, { destination.toString() },
                { manifest, sender, target ->
                    FileTransferSink(
                        Paths.get(target),
                        manifest,
                        sender,
                        opened
                    )
                }
            ).also {
                // The receiving flag is copied before ready() so the coordinator does not start
                // with the wrong acceptance setting.
                it.receivingEnabled = state.value.receiving
                it.ready()
                // Publishing the coordinator here is what starts its run loop through the
                // collector in init.
                coordinators.value = it
            }
            // Job rows are published before the permission check, so history shows even when
            // networking is blocked.
            publishDetails(opened, coordinator.jobs.value)
            // Without permission the store and coordinator stay open, but no port is bound and the
            // state reports ready = false.
            if (!permitted()) {
                (discovery as? AndroidDiscoveryService)?.permissionDenied()
                mutable.update {
                    it.copy(
                        discovery = DiscoveryState(DiscoveryStatus.PERMISSION_DENIED),
                        ready = false
                    )
                }
                return@withLock
            }
            // A repeated start with a live listener only restarts the existing advertisement and
            // refreshes the address.
            if (listener != null) {
                advertisement?.let { discovery.start(it) }
                refreshAddress()
                return@withLock
            }
            try {
                // Only ports in 1..65535 are used. A missing or out-of-range value becomes 0,
                // which asks for any free port.
                val savedPort = preferences?.getInt("listenPort", 0)?.takeIf { it in 1..65_535 }
                        ?: 0
                // Falls back to any free port when the saved one cannot be bound.
                val bound = try {
                    TcpListener.bind(listenHost, savedPort)
                } catch (error: TransportException) {
                    // With no saved port there is nothing to fall back from, so the bind error is
                    // thrown.
                    if (savedPort == 0) throw error
                    TcpListener.bind(listenHost, 0)
                }
                // The fourth argument, an empty lambda, is a no-op. The fifth answers a protocol
                // error on a session.
                val active = Listener(
                    bound,
                    opened,
                    null,
                    SessionConfig(),
                    { },
                    { session, peer -> session.sendProtocolError(peer) },
                    { error ->
                        if (error !is CancellationException && error !is TransferCancelled) {
                            // Cancellations and cancelled transfers are expected endings and
                            // produce no notice.
                            Log.w("MineDropTransfer", "Incoming connection failed", error)
                            mutable.update {
                                it.copy(
                                    notice = "Bağlantı tamamlanamadı. Diğer cihazı ve ağı kontrol et."
                                )
                            }
                        }
                    },
                    trustedConnection = TrustedConnectionHandler(
                        { identity -> deviceName(identity, opened) },
                        { challenge -> coordinator.confirmIncomingChallenge(challenge, this, opened) },
                        { connection -> coordinator.receiveTrustedConnection(connection) }
                    )
                )
                // The listener is recorded before anything else can fail, so the catch block's
                // stopUnlocked can close it.
                listener = active
                // Keeping the run job lets stopUnlocked cancel it and wait for it to finish.
                listenerJob = scope.launch { runListener(active) }
                // The actually bound port is saved. Example: saved 0, bound 41234 and stored, so
                // the next start tries 41234 first.
                preferences?.edit()?.putInt("listenPort", bound.boundPort)?.apply()
                // The identity is derived on the Default dispatcher, and only its hint goes into
                // the advertisement.
                val identity = withContext(Dispatchers.Default) { createDeviceIdentity(opened) }
                // Advertises protocol version 2, every content kind and the current receiving flag
                // on the bound port.
                advertisement = DeviceAdvertisement(
                    state.value.name,
                    DiscoveryTxt.identityHint(identity),
                    bound.boundPort,
                    setOf(2),
                    TransferContentKind.entries.toSet(),
                    state.value.receiving
                ).also { discovery.start(it) }
                mutable.update { it.copy(ready = true) }
                refreshAddress()
                // When the snapshot has transfers, up to 10 seconds are spent waiting for
                // discovery. Resume runs even if that wait times out and returns null.
                backgroundSnapshot?.let { snapshot ->
                    if (snapshot.hasTransfers) {
                        withTimeoutOrNull(10_000) { awaitDiscovery(snapshot) }
                    }
                    coordinator.resumeBackground(snapshot)
                }
                // The snapshot is cleared whether or not there was one, so it is never resumed
                // twice.
                backgroundSnapshot = null
            } catch (error: Throwable) {
                // Any failure after the store opened tears down the partial listener, coordinator
                // and store before the error propagates.
                stopUnlocked()
                throw error
            }
        }
        // Runs after the lifecycle lock is released, so pending share drafts can be added to the
        // selection.
        selection.withLock { loadSharedDrafts() }
    }

    // The name is found by matching the identity hint against discovered devices, then by the
    // stored peer's key, and otherwise a default label is used.
    internal fun deviceName(identity: DeviceIdentity, opened: Store): String =
        discovery.state.value.devices
            .firstOrNull { it.advertisement.identityHint == DiscoveryTxt.identityHint(identity) }
            ?.advertisement?.name
            ?: opened.peerByKey(identity.staticPublic)?.name
            ?: "Yeni cihaz"

    // Publishes a direct-connection QR payload built from the advertised port and a local host
    // address, or null when either is missing.
    internal fun refreshAddress() {
        val published = advertisement
        val host = try {
            // When listenHost is the wildcard address, a concrete address has to be chosen,
            // because a wildcard cannot be dialled by a peer.
            if (InetAddress.getByName(listenHost).isAnyLocalAddress) {
                // Wildcard listener: pick a routable address from the active interfaces.
                NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { Collections.list(it.inetAddresses) }
                    .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isAnyLocalAddress }
                    .sortedBy { it !is Inet4Address }
                    .firstOrNull()
                    ?.hostAddress
            } else {
                listenHost
            }
        } catch (failure: Exception) {
            Log.w("MineDropTransfer", "Local address is unavailable", failure)
            // An address failure only clears the published address. start does not fail because of
            // it.
            null
        }
        mutable.update { state ->
            state.copy(
                connectionAddress = if (published != null && host != null) {
                    ConnectionTarget.Direct(
                        DeviceEndpoint(host, published.port),
                        state.name,
                        published.identityHint,
                    ).qr()
                } else {
                    null
                },
            )
        }
    }

    // Called when a coordinator's jobs change. It returns early if that coordinator has since been
    // replaced or the store is closed.
    internal suspend fun refreshDetails(coordinator: DefaultTransferCoordinator) {
        lifecycle.withLock {
            if (coordinators.value !== coordinator) return@withLock
            val opened = store ?: return@withLock
            publishDetails(opened, coordinator.jobs.value)
            updateForeground()
        }
    }

    // Marks id as needing the foreground service, starts the service if none is running, then runs
    // action.
    private suspend fun withForeground(id: String, action: suspend () -> Unit) {
        foregroundPending.add(id)
        foregroundJobs.add(id)
        // Only the first job starts the service. Later jobs reuse the running generation.
        if (_foregroundWork.value == null) {
            foregroundGeneration += 1L
            val generation = foregroundGeneration
            _foregroundWork.value = ForegroundTransfer(generation, null)
            try {
                startForegroundService(generation)
                onRequestNotifications?.invoke()
            } catch (failure: Exception) {
                Log.w("MineDropTransfer", "Foreground transfer service could not start", failure)
                // If the service cannot start, the foreground marker is cleared and a notice is
                // shown, but action below still runs.
                _foregroundWork.value = null
                mutable.update {
                    it.copy(
                        notice = "Arka planda aktar\u0131m ba\u015flat\u0131lamad\u0131. Aktar\u0131m s\u00fcrerken MineDrop\u2019u a\u00e7\u0131k tut.",
                    )
                }
            }
        }
        // On failure the id stops holding the service. On success it stays in foregroundJobs until
        // its job becomes terminal or is paused for a non-network reason.
        try {
            action()
        } catch (failure: Throwable) {
            foregroundJobs.remove(id)
            throw failure
        } finally {
            foregroundPending.remove(id)
            updateForeground()
        }
    }

    // Recomputes which tracked jobs still need the service and which job the notification shows.
    // It drops the service, and goes to the background when not visible, once none remain.
    private fun updateForeground() {
        val current = _foregroundWork.value ?: return
        // A job counts as active while it is not terminal and either not paused or paused only for
        // the network.
        val jobs = coordinators.value?.jobs?.value.orEmpty()
            .filter { job ->
                !job.terminal &&
                    (job.state != TransferJobState.PAUSED || job.pauseReason == TransferPauseReason.NETWORK)
            }
        // Example: tracked {a, b}, active {a}, pending {b}: both stay. Once b's action ends and b
        // is not active, b is dropped.
        foregroundJobs.retainAll(jobs.map { it.id }.toSet() + foregroundPending)
        val job = jobs.firstOrNull { it.id in foregroundJobs }
        _foregroundWork.value = if (foregroundJobs.isEmpty()) {
            null
        } else {
            // The shown row reuses the published GeneralJob with fresh job data, or falls back to
            // a generic device label.
            current.copy(
                job = job?.let { transfer ->
                    state.value.jobs.firstOrNull { it.job.id == transfer.id }?.copy(job = transfer)
                        ?: GeneralJob(transfer, "Cihaz")
                },
            )
        }
        // A grace timer starts only once. It releases every network-paused job after two seconds
        // unless the shown job changes first.
        if (job?.pauseReason == TransferPauseReason.NETWORK && networkGrace == null) {
            // Network-paused jobs keep the service alive only for a short grace period.
            networkGrace = scope.launch {
                delay(2_000)
                val paused = coordinators.value?.jobs?.value.orEmpty()
                    .filter { it.pauseReason == TransferPauseReason.NETWORK }
                    .map { it.id }
                    .toSet()
                foregroundJobs.removeAll(paused)
                networkGrace = null
                updateForeground()
            }
        } else if (job?.pauseReason != TransferPauseReason.NETWORK) {
            networkGrace?.cancel()
            networkGrace = null
        }
        // Once the service is no longer needed and the UI is hidden, networking stops as well.
        if (_foregroundWork.value == null && !visible) {
            background()
        }
    }

    // Marks the UI visible before starting, so a background() queued earlier finds visible true
    // and keeps running.
    fun foreground(): Job {
        visible = true
        return start()
    }

    // Ignores stops from an older service generation. A current stop releases every tracked job.
    fun serviceStopped(generation: Long) {
        if (_foregroundWork.value?.generation != generation) return
        _foregroundWork.value = null
        foregroundJobs.clear()
        if (!visible) {
            background()
        }
    }

    fun background(): Job {
        // Cleared at once, and checked again under the lock, because foreground() may have run in
        // between.
        visible = false
        return perform {
            lifecycle.withLock {
                if (!visible && _foregroundWork.value == null) {
                    // A checkpoint of the coordinator's transfers is kept for the next start
                    // before everything is stopped.
                    backgroundSnapshot = coordinators.value?.checkpointForBackground()
                    stopUnlocked()
                }
            }
        }
    }

    // Shutdown runs as nested finally blocks: stop discovery, close the listener, cancel its job,
    // close the coordinator and publish its jobs, then release the store. A failure in a later
    // step replaces an earlier one.
    internal suspend fun stopUnlocked() {
        // Live objects are captured and the fields cleared first, so callers see the stopped state
        // even if a close below throws or suspends.
        val activeListener = listener
        val activeListenerJob = listenerJob
        val activeCoordinator = coordinators.value
        val opened = store
        listener = null
        listenerJob = null
        coordinators.value = null
        advertisement = null
        _foregroundWork.value = null
        foregroundJobs.clear()
        foregroundPending.clear()
        networkGrace?.cancel()
        networkGrace = null
        // Published state resets before any teardown step, so it shows not ready even if a
        // later close throws.
        mutable.update {
            it.copy(
                ready = false,
                connectionAddress = null,
                notice = null,
            )
        }
        try {
            try {
                try {
                    discovery.stop()
                } finally {
                    activeListener?.close()
                }
            } finally {
                activeListenerJob?.cancelAndJoin()
            }
        } finally {
            try {
                activeCoordinator?.close()
                // The closed coordinator's final job states are published before the store is
                // released.
                if (opened != null && activeCoordinator != null) {
                    publishDetails(opened, activeCoordinator.jobs.value)
                }
            } finally {
                // The field is cleared before closing, so no later call reuses a store that is
                // being closed.
                store = null
                withContext(Dispatchers.IO) { opened?.close() }
            }
        }
    }

    // Stops under the lock, then cancels the scope. Later perform calls launch into a cancelled
    // scope and do not run.
    suspend fun close() {
        lifecycle.withLock { stopUnlocked() }
        scope.cancel()
    }

    // Acts only when the notification belongs to the current service generation and still tracks
    // that job.
    fun stopFromNotification(generation: Long, id: String, cancel: Boolean) {
        if (_foregroundWork.value?.generation == generation && id in foregroundJobs) {
            if (cancel) cancel(id) else pause(id)
        }
    }

    fun notificationsDenied() {
        mutable.update { it.copy(
            notice = "Bildirimler kapalı. Aktarımı uygulamadan veya sistemin etkin uygulamalar bölümünden izleyebilirsin.",
        ) }
    }

    fun showError(message: String) = mutable.update { it.copy(error = message) }

    // Rebuilds job rows and peers from the store on IO, then runs the share-draft and file-listing
    // side effects only when their inputs changed.
    private suspend fun publishDetails(opened: Store, jobs: List<TransferJob>) {
        val (rows, peers) = withContext(Dispatchers.IO) { detailRows(jobs, opened) }
        mutable.update { it.copy(jobs = rows, peers = peers) }
        val terminalIds = jobs.filter(TransferJob::terminal).map(TransferJob::id).toSet()
        if (cleanedTerminalIds != terminalIds) {
            // shares.pending receives the full job list whenever the set of terminal jobs changes.
            shares.pending(jobs); cleanedTerminalIds = terminalIds
        }
        // Each verified received entry is keyed as (jobId, entryId).
        val files = jobs.filter { it.direction == TransferDirection.RECEIVE }
            .flatMap { job -> job.results.filter { it.status == TransferItemStatus.VERIFIED }
                .map { job.id to it.entryId } }.toSet()
        // Refresh the received-files document listing only when the set of verified files changed.
        if (files != publishedFiles) {
            publishedFiles = files
            // Tells document viewers of the received-files root that its child list changed.
            app.contentResolver.notifyChange(
                DocumentsContract.buildChildDocumentsUri(ReceivedFiles.authority(app), ReceivedFiles.ROOT),
                null,
            )
        }
    }

    // Retains access to the picked URIs, prepares them as one file or folder selection and appends
    // it to the current selections.
    fun addUris(uris: List<Uri>, folder: Boolean = false, media: Boolean = false) = perform {
        // Holding the lock keeps concurrent picks from interleaving the busy flag and the
        // appended selections.
        selection.withLock {
            // An empty pick returns before the busy flag is raised.
            if (uris.isEmpty()) return@withLock
            mutable.update { it.copy(selectionBusy = true) }
            try {
                // Returns whether access could be kept. If not, the selection is still added,
                // together with a notice that access is temporary.
                val retained = withContext(Dispatchers.IO) { persistAllUris(uris) }
                val kind = if (folder) TransferContentKind.FOLDER else TransferContentKind.FILE
                val content = contentAccess.prepare(uris = uris, kind = kind, media = media)
                // A new pick cancels any earlier permission to send partial content.
                partialAllowed = false
                mutable.update { it.copy(
                    selections = it.selections + content,
                    unavailable = it.unavailable + content.unavailable,
                    notice = if (retained) it.notice else "Kaynak erişimi geçici. Uygulama kapatılırsa içeriği yeniden seçmen gerekebilir.",
                ) }
            } catch (error: NoAvailableContent) {
                // No selection is added. Only the unreachable items are recorded so the UI can
                // list them.
                mutable.update { it.copy(unavailable = it.unavailable + error.unavailable) }
            } finally {
                mutable.update { it.copy(selectionBusy = false) }
            }
        }
    }

    // Imports shared content as a draft selection, clearing the QR dialog, the chosen device and
    // any error first.
    fun receiveShare(intent: Intent, receipt: String): Job = perform {
        selection.withLock {
            _qr.value = null
            mutable.update {
                it.copy(
                    selectedDevice = null,
                    selectionBusy = true,
                    error = null,
                )
            }
            try {
                val selected = shares.import(intent, receipt)
                appendShared(selected)
            } catch (error: CancellationException) {
                throw error
            } catch (unavailable: NoAvailableContent) {
                mutable.update {
                    it.copy(
                        unavailable = it.unavailable + unavailable.unavailable,
                        error = app.getString(R.string.share_unavailable)
                    )
                }
            } catch (error: Exception) {
                Log.w("MineDropShare", "Shared content could not be imported", error)
                mutable.update {
                    it.copy(
                        error = app.getString(R.string.share_unavailable)
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so the busy flag never stays set.
                mutable.update { it.copy(selectionBusy = false) }
            }
        }
    }

    // Adds drafts still pending for the running jobs that are not already among the shared
    // selections.
    private suspend fun loadSharedDrafts() {
        val running = coordinators.value?.jobs?.value.orEmpty()
        val fresh = shares.pending(running).filterNot {
            it.manifest.transferId in sharedSelections
        }
        fresh.forEach(::appendShared)
    }

    private fun appendShared(selected: SelectedContent) {
        // A transfer id already added is skipped, so reloading drafts does not duplicate
        // selections.
        if (!sharedSelections.add(selected.manifest.transferId)) return
        partialAllowed = false
        mutable.update {
            it.copy(
                selectedDevice = null,
                selections = it.selections + selected,
                unavailable = it.unavailable + selected.unavailable,
                notice = app.getString(R.string.share_ready)
            )
        }
    }

    override fun chooseContent(choice: ContentChoice) {
        onChooseContent?.invoke(choice)
    }

    // first throws if the device has vanished, and an old protocol raises DeviceUpdateRequired.
    // Both failures go through performAction.
    override fun selectDevice(serviceId: String) {
        perform {
            val device = discovery.state.value.devices.first { it.serviceId == serviceId }
            // The peer has to support protocol version 2
            if (2 !in device.advertisement.versions) throw DeviceUpdateRequired()
            mutable.update {
                it.copy(
                    selectedDevice = SelectedDevice(
                        device.advertisement.name,
                        ConnectionTarget.Nearby(serviceId)
                    )
                )
            }
        }
    }

    override fun connect(address: String) {
        perform { connectTo(address) }
    }

    // Builds one manifest from all selections, binds the shared drafts to it and enqueues it under
    // the foreground service. The selections are cleared only on success.
    override fun send() {
        perform {
            selection.withLock {
            lifecycle.withLock {
                val current = state.value
                // When the state says sending is not possible, the call returns without building
                // anything.
                if (!current.canSend) return@withLock
                val target = checkNotNull(current.selectedDevice)
                val builder = ContentManifestBuilder()
                current.selections.forEach(builder::include)
                // partialAllowed decides whether unavailable sources may be left out of the
                // manifest.
                val content = builder.build(partialAllowed)
                // Only the shared selections that are part of this send are bound to it.
                val consumed = current.selections.map { it.manifest.transferId }.filter { it in sharedSelections }.toSet()
                try {
                    val transferId = content.manifest.transferId
                    // Drafts are bound before enqueueing. If binding or enqueueing throws, they
                    // are unbound, and an unbind error is attached as suppressed.
                    shares.bind(consumed, transferId)
                    withForeground(transferId) {
                        enqueueContent(content, target)
                    }
                } catch (error: Throwable) {
                    try {
                        shares.unbind(consumed)
                    } catch (unbindError: Throwable) {
                        error.addSuppressed(unbindError)
                    }
                    throw error
                }
                // Reached only on success, so a failed send keeps every selection for a retry.
                sharedSelections -= consumed
                mutable.update { it.copy(selections = emptyList(), unavailable = emptyList()) }
                partialAllowed = false
            }
            }
        }
    }

    // Removes every selection with this transfer id. A shared one also has its draft discarded.
    override fun removeSelection(transferId: String) {
        perform { selection.withLock {
            if (transferId in sharedSelections) {
                // Discard the share that was made for this selection.
                shares.discard(setOf(transferId))
                sharedSelections.remove(transferId)
            }
            mutable.update { current ->
                val removed = current.selections.filter { it.manifest.transferId == transferId }
                current.copy(
                    selections = current.selections - removed.toSet(),
                    unavailable = current.unavailable.toMutableList().also { items ->
                        removed.forEach { selection -> selection.unavailable.forEach(items::remove) }
                    }
                )
            }
        } }
    }

    // Discards every shared draft and empties the selection state.
    override fun clearSelection() { perform { selection.withLock {
        shares.discard(sharedSelections.toSet())
        sharedSelections.clear()
        partialAllowed = false
        mutable.update { it.copy(selections = emptyList(), unavailable = emptyList()) } } } }
    // Runs on the calling thread without the selection lock. It rebuilds every selection with
    // partial sending allowed and clears the unavailable list.
    override fun continueAvailable() { partialAllowed = true; mutable.update { it.copy(selections = it.selections.map { entry -> SelectedContent(entry.manifest, entry.sources, allowPartialSelection = true) }, unavailable = emptyList()) } }
    // The inline item is created inside the update function, which may be re-run if another update
    // races with it.
    override fun addText(value: String, link: Boolean) { perform { selection.withLock { mutable.update {
        val item = if (link) inline.link(value) else inline.text(value)
        it.copy(selections = it.selections + item)
    } } } }

    // With permission denied, refresh asks the host for network access instead of starting.
    override fun refresh() { if (state.value.discovery.status == DiscoveryStatus.PERMISSION_DENIED) onRequestNetwork?.invoke() else start() }
    // Applies the receiving flag to the coordinator, the preferences and the state, then
    // re-advertises it if an advertisement exists.
    override fun receiving(enabled: Boolean) { perform { lifecycle.withLock {
        coordinators.value?.receivingEnabled = enabled
        preferences?.edit()?.putBoolean("receiving", enabled)?.apply()
        mutable.update { it.copy(receiving = enabled) }
        advertisement = advertisement?.copy(acceptingTransfers = enabled)
        advertisement?.let { discovery.update(it) }
    } } }
    override fun confirmIdentity(id: String, matches: Boolean) { perform { coordinators.value?.confirmIdentity(id, matches) } }
    // Accepts only when the coordinator's current incoming offer produces exactly this job id.
    // Other ids are ignored.
    override fun accept(id: String) { perform { lifecycle.withLock {
        val coordinator = coordinators.value
        if (coordinator != null) {
            val incoming = coordinator.incoming.value
            if (incoming?.let { TransferJob.incoming(it.manifest, it.sender).id } == id) {
                withForeground(id) { acceptItem(coordinator, id) }
            }
        }
    } } }

    override fun reject(id: String) {
        perform { coordinators.value?.reject(id) }
    }
    override fun pause(id: String) {
        perform { coordinators.value?.pause(id) }
    }
    // Resuming a job that is not paused does nothing and does not touch the foreground service.
    override fun resume(id: String) {
        perform {
            val coordinator = coordinators.value ?: return@perform
            // Only resume when a job with this id is currently paused.
            if (coordinator.jobs.value.any { item -> item.id == id && item.state == TransferJobState.PAUSED }) {
                withForeground(id) { coordinator.resume(id) }
            }
        }
    }
    override fun cancel(id: String) {
        perform { coordinators.value?.cancel(id) }
    }
    // Needs an open store. Without one, nothing is forgotten.
    override fun forget(identity: DeviceIdentity) {
        perform {
            lifecycle.withLock {
                val opened = store ?: return@withLock
                withContext(Dispatchers.IO) { forgetStoredPeer(opened, identity) }
                publishDetails(opened, coordinators.value?.jobs?.value ?: emptyList())
            }
        }
    }
    override fun saveName(name: String) {
        perform { saveDeviceName(name) }
    }
    // Only replaces the destination text with a fixed explanation. No picker is opened.
    override fun chooseDestination() = mutable.update { current ->
        current.copy(
            destination = "Alınan dosyalar, Dosyalar uygulamasındaki MineDrop alanında saklanır.",
        )
    }
    override fun openDestination() {
        onOpenReceived?.invoke()
    }

    // Finds a verified received entry and its file. first and require throw when the job, entry or
    // status does not match.
    internal suspend fun receivedItem(jobId: String, entryId: String): Pair<TransferEntry, Path> {
        val item = state.value.jobs.first { value -> value.job.id == jobId }
        require(item.job.direction == TransferDirection.RECEIVE)
        val result = item.job.results.first { value -> value.entryId == entryId }
        require(result.status == TransferItemStatus.VERIFIED)
        val file = withContext(Dispatchers.IO) { receivedItemFile(this@AndroidTransferController, item, result) }
        return item.job.manifest.entries.first { entry -> entry.id == entryId } to file
    }

    override fun openItem(jobId: String, entryId: String) {
        perform {
            val (entry, file) = receivedItem(jobId, entryId)
            // Text and link items are shown in the app. Other kinds are handed to the host opener.
            if (entry.kind in setOf(TransferContentKind.TEXT, TransferContentKind.LINK)) {
                val content = withContext(Dispatchers.IO) { readItemBytes(file) }
                // The preview shows at most the first 64 KiB of the text.
                mutable.update {
                    it.copy(
                        textPreview = TextPreview(
                            title = entry.relativePath,
                            value = content.copyOf(minOf(content.size, 65536))
                                .decodeToString(),
                            link = entry.kind == TransferContentKind.LINK,
                            truncated = content.size > 65536,
                        ),
                    )
                }
            } else {
                onOpenFile?.invoke(
                    ReceivedFiles.uri(app, file),
                    if (entry.kind == TransferContentKind.FOLDER) DocumentsContract.Document.MIME_TYPE_DIR
                    else entry.mediaType ?: mediaTypeFromName(file.fileName.toString()) ?: "application/octet-stream",
                )
            }
        }
    }

    // Legacy requests, a not-ready state or a missing address show an error instead of opening the
    // QR dialog.
    override fun showQr(legacy: Boolean) {
        if (legacy || !state.value.ready || state.value.connectionAddress == null) mutable.update {
            it.copy(error = app.getString(R.string.qr_not_ready))
        } else _qr.value = AndroidQrState(AndroidQrMode.SHOW)
    }

    override fun scanQr() { _qr.value = AndroidQrState(AndroidQrMode.SCAN) }

    fun dismissQr() { _qr.value = null }

    // Returns true only for a direct target that is not this device. Every other result leaves an
    // error on an open dialog and returns false.
    fun readQr(payload: String): Boolean {
        val target = try {
            ConnectionTarget.parse(payload)
        } catch (e: IllegalArgumentException) {
            // If no QR dialog is open, `_qr` stays null and the invalid message is dropped.
            _qr.value = _qr.value?.copy(error = app.getString(R.string.qr_invalid))
            return false
        } catch (e: PairUriException) {
            _qr.value = _qr.value?.copy(error = app.getString(R.string.qr_invalid))
            return false
        }
        val error = when {
            target !is ConnectionTarget.Direct -> R.string.qr_legacy
            // A hint equal to this device's advertised hint means the code scanned its own QR.
            target.identityHint != null && target.identityHint == advertisement?.identityHint -> R.string.qr_self
            else -> null
        }
        if (error != null) {
            _qr.value = _qr.value?.copy(error = app.getString(error))
            return false
        }
        // Redundant at runtime. It gives the compiler the Direct type for the lines below.
        check(target is ConnectionTarget.Direct)
        mutable.update { it.copy(selectedDevice = SelectedDevice(target.name, target)) }
        _qr.value = null
        return true
    }

    override fun dismissError() { mutable.update { it.copy(error = null) } }

    override fun dismissNotice() { mutable.update { it.copy(notice = null) } }
    override fun dismissPreview() { mutable.update { it.copy(textPreview = null) } }
    override fun copyPreview() {
        val preview = state.value.textPreview ?: return
        // Throws if the clipboard service is unavailable.
        checkNotNull(app.getSystemService(ClipboardManager::class.java))
            .setPrimaryClip(ClipData.newPlainText(preview.title, preview.value))
    }
    // Only non-truncated link previews are opened, so a cut-off URL is never followed.
    override fun openPreviewLink() = state.value.textPreview?.takeIf { it.link && !it.truncated }?.let { onOpenLink?.invoke(it.value) } ?: Unit

    // Examples for validName: a name ending in a newline fails the control-character check, and
    // 100 three-byte characters are 300 bytes, which exceeds 250.
    companion object {
        /** A device name must be non-blank, at most 100 characters and 250 UTF-8 bytes, without control characters. */
        fun validName(name: String): Boolean =
            !name.isBlank() &&
                name.length <= 100 &&
                name.encodeToByteArray().size <= 250 &&
                name.none { it.isISOControl() }
    }
}
