package com.fenlefen.minedrop.android

import android.content.SharedPreferences
import android.util.Log
import com.fenlefen.minedrop.device.AndroidDiscoveryService
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DeviceDirectory
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.Listener
import com.fenlefen.minedrop.session.SessionConfig
import com.fenlefen.minedrop.session.TcpListener
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.session.TrustedConnectionHandler
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.BackgroundTransferSnapshot
import com.fenlefen.minedrop.transfer.ContentReader
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.FileTransferSink
import com.fenlefen.minedrop.transfer.TransferCancelled
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidTransferController : GeneralTransferActions {
    internal var listener: Listener? = null
    private var listenerJob: Job? = null
    private var store: Store? = null
    private val destination: Path
    internal val discovery: DiscoveryService
    internal val preferences: SharedPreferences?
    private val listenHost: String
    private val permitted: () -> Boolean
    internal val scope: CoroutineScope
    internal val lifecycle: Mutex
    private val selection: Mutex
    internal val mutable: MutableStateFlow<GeneralTransferState>
    val state: StateFlow<GeneralTransferState>
    private val reader: ContentReader
    internal val coordinators: MutableStateFlow<DefaultTransferCoordinator?>
    private var advertisement: DeviceAdvertisement? = null
    private var backgroundSnapshot: BackgroundTransferSnapshot? = null

    // Opens the store and coordinator, then binds the incoming listener and advertises the device.
    fun start(): Job = perform {
        lifecycle.withLock {
            // When permission has been withdrawn, an already running listener is torn down here,
            // under the lock, before anything else runs.
            if (!permitted() && listener != null) stopUnlocked()
            // The store is opened at most once, on the IO dispatcher, and then reused by every
            // later start.
            val opened = store ?: withContext(Dispatchers.IO) { openAndSweep() }.also { store = it }
            val coordinator = coordinators.value ?: DefaultTransferCoordinator(
                scope,
                opened,
                DeviceConnections(discovery as DeviceDirectory, opened, state.value.name),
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
                // The receiving flag is applied before ready() and before the coordinator is
                // published, so it never runs with a stale setting.
                it.setReceivingEnabled(state.value.receiving)
                it.ready()
                coordinators.value = it
            }
            publishDetails(opened, coordinator.jobs.value)
            // Without permission the store and coordinator stay open, but no port is bound and the
            // state reports listening = false.
            if (!permitted()) {
                (discovery as? AndroidDiscoveryService)?.permissionDenied()
                mutable.update {
                    it.copy(
                        discovery = DiscoveryState(DiscoveryStatus.PERMISSION_DENIED),
                        listening = false
                    )
                }
                // This only leaves the locked block: shared drafts are still loaded below.
                return@withLock
            }
            // If a listener is already bound, it is not bound again. Only the advertisement is
            // restarted and the address refreshed.
            if (listener != null) {
                advertisement?.let { discovery.start(it) }
                refreshAddress()
                return@withLock
            }
            try {
                // A stored port outside 1..65535 counts as unset. For example, 70000 or 0 becomes
                // 0, which means any free port.
                val savedPort = preferences?.getInt("listenPort", 0)?.takeIf { it in 1..65_535 }
                        ?: 0
                // Falls back to any free port when the saved one cannot be bound.
                val bound = try {
                    TcpListener.bind(listenHost, savedPort)
                } catch (error: TransportException) {
                    // With port 0 there is nothing to fall back to, so the original failure is
                    // rethrown.
                    if (savedPort == 0) throw error
                    TcpListener.bind(listenHost, 0)
                }
                val active = Listener(
                    bound,
                    opened,
                    null,
                    SessionConfig(),
                    { },
                    { _, _ -> },
                    { error ->
                        if (error !is CancellationException && error !is TransferCancelled) {
                            Log.w("MineDropTransfer", "Incoming connection failed", error)
                            mutable.update {
                                it.copy(
                                    message = "Bağlantı tamamlanamadı. Diğer cihazı ve ağı kontrol et."
                                )
                            }
                        }
                    },
                    onTrustedConnection = TrustedConnectionHandler(
                        { identity -> deviceName(identity, opened) },
                        activeSession(coordinator, this, opened),
                        activeIdentity(coordinator)
                    )
                )
                listener = active
                listenerJob = scope.launch { listenerLoop(active) }
                // The port actually bound is saved. For example, a request for 0 that binds 45123
                // stores 45123 for the next start.
                preferences?.edit()?.putInt("listenPort", bound.boundPort)?.apply()
                val identity = withContext(Dispatchers.Default) { identityFor(opened) }
                advertisement = DeviceAdvertisement(
                    state.value.name,
                    DiscoveryTxt.identityHint(identity),
                    bound.boundPort,
                    setOf(2),
                    TransferContentKind.entries.toSet(),
                    state.value.receiving
                ).also { discovery.start(it) }
                mutable.update { it.copy(listening = true) }
                refreshAddress()
                backgroundSnapshot?.let { snapshot ->
                    if (snapshot.hasTransfers) {
                        // Resuming is capped at 10 s. On timeout the code carries on, and
                        // resumeBackground still runs.
                        withTimeoutOrNull(10_000) { resumeSnapshot(snapshot) }
                    }
                    coordinator.resumeBackground(snapshot)
                }
                // The snapshot is consumed once, whether or not it held transfers.
                backgroundSnapshot = null
            } catch (error: Throwable) {
                // Any failure, cancellation included, undoes the partial setup while the lock is
                // still held, then propagates.
                stopUnlocked()
                throw error
            }
        }
        // This runs after the lifecycle lock is released, so loading drafts never blocks start or
        // stop.
        selection.withLock { loadSharedDrafts() }
    }

    companion object {
        /**
         * Names must be non-blank, at most 100 chars and at most 250 UTF-8 bytes, with no control
         * characters. For example, 90 three-byte characters come to 270 bytes and fail.
         */
        fun validName(name: String): Boolean =
            name.isNotBlank() && name.length <= 100 && name.encodeToByteArray().size <= 250
                    && name.none(Char::isISOControl)
    }
}
