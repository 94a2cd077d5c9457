package com.fenlefen.minedrop.android

import android.util.Log
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.ui.GeneralJob
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AndroidTransferController(
    private val discovery: DiscoveryService,
    private val listenHost: String,
    private val startForegroundService: (generation: Long) -> Unit,
    private var onRequestNotifications: (() -> Unit)? = null,
) : GeneralTransferActions {
    private var advertisement: DeviceAdvertisement? = null
    private var store: Store? = null
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lifecycle = Mutex()
    private val mutable = MutableStateFlow(GeneralTransferState(running = false))
    val state: StateFlow<GeneralTransferState> = mutable
    private val foreground = MutableStateFlow<ForegroundTransfer?>(null)
    private val foregroundJobs = mutableSetOf<String>()
    private val foregroundPending = mutableSetOf<String>()
    private val coordinators = MutableStateFlow<DefaultTransferCoordinator?>(null)
    private var networkGrace: Job? = null
    private var foregroundGeneration = 0L
    private var visible = false

    /**
     * Name lookup falls back from discovered devices by identity hint to the stored peer, then to
     * a fixed default.
     */
    private fun deviceName(identity: DeviceIdentity, opened: Store): String =
        discovery.state.value.devices
            .firstOrNull { it.advertisement.identityHint == DiscoveryTxt.identityHint(identity) }
            ?.advertisement?.name
            ?: opened.peerByKey(identity.staticPublic)?.name
            ?: "Yeni cihaz"

    private fun refreshAddress() {
        val published = advertisement
        // A lookup or interface failure leaves host null, which clears the QR.
        val host = try {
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
            null
        }
        // A QR is published only when both an advertisement and a host exist; IPv4 addresses are
        // preferred because false sorts before true.
        mutable.update { state ->
            state.copy(
                qr = if (published != null && host != null) {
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

    private suspend fun refreshDetails(coordinator: DefaultTransferCoordinator) {
        lifecycle.withLock {
            // A late refresh from a replaced coordinator is ignored.
            if (coordinators.value !== coordinator) return@withLock
            val opened = store ?: return@withLock
            publishDetails(opened, coordinator.jobs.value)
            updateForeground()
        }
    }

    private suspend fun withForeground(id: String, action: suspend () -> Unit) {
        // The id stays in foregroundPending while the action runs, so the retainAll in
        // updateForeground keeps it even before the coordinator lists the job.
        foregroundPending.add(id)
        foregroundJobs.add(id)
        if (foreground.value == null) {
            // Each session gets a new generation number that serviceStopped compares against.
            foregroundGeneration += 1L
            val generation = foregroundGeneration
            foreground.value = ForegroundTransfer(generation, null)
            try {
                startForegroundService(generation)
                onRequestNotifications?.invoke()
            } catch (failure: Exception) {
                Log.w("MineDropTransfer", "Foreground transfer service could not start", failure)
                // Clearing the session lets the next transfer try starting the service again with
                // a new generation.
                foreground.value = null
                mutable.update {
                    it.copy(
                        message = "Arka planda aktar\u0131m ba\u015flat\u0131lamad\u0131. Aktar\u0131m s\u00fcrerken MineDrop\u2019u a\u00e7\u0131k tut.",
                    )
                }
            }
        }
        try {
            action()
        } catch (failure: Throwable) {
            // A failed action drops its id from the session; a successful one stays tracked until
            // its job ends or pauses for a non-network reason.
            foregroundJobs.remove(id)
            throw failure
        } finally {
            foregroundPending.remove(id)
            updateForeground()
        }
    }

    private fun updateForeground() {
        val current = foreground.value ?: return
        // Only jobs that still need the service: not terminal, and either not paused or paused by
        // network loss.
        val jobs = coordinators.value?.jobs?.value.orEmpty()
            .filter { job ->
                !job.terminal &&
                    (job.state != TransferJobState.PAUSED || job.pauseReason == TransferPauseReason.NETWORK)
            }
        // Pending ids survive this pruning even when the coordinator has no matching job.
        foregroundJobs.retainAll(jobs.map { it.id }.toSet() + foregroundPending)
        val job = jobs.firstOrNull { it.id in foregroundJobs }
        foreground.value = if (foregroundJobs.isEmpty()) {
            null
        } else {
            current.copy(
                job = job?.let { transfer ->
                    state.value.jobs.firstOrNull { it.job.id == transfer.id }?.copy(job = transfer)
                        ?: GeneralJob(transfer, "Cihaz")
                },
            )
        }
        if (job?.pauseReason == TransferPauseReason.NETWORK && networkGrace == null) {
            // Network-paused jobs keep the service alive only for a short grace period.
            networkGrace = scope.launch {
                // After 2 seconds, network-paused ids are dropped, which ends the session if
                // nothing else is tracked.
                delay(2_000)
                val paused = coordinators.value?.jobs?.value.orEmpty()
                    .filter { it.pauseReason == TransferPauseReason.NETWORK }
                    .map { it.id }
                    .toSet()
                foregroundJobs.removeAll(paused)
                // Cleared before the recursive call so a later network pause can arm a fresh grace
                // period.
                networkGrace = null
                updateForeground()
            }
        } else if (job?.pauseReason != TransferPauseReason.NETWORK) {
            networkGrace?.cancel()
            networkGrace = null
        }
        // Backgrounding happens only when no session remains and the UI is not visible.
        if (foreground.value == null && !visible) {
            background()
        }
    }

    fun foreground(): Job {
        visible = true
        return start()
    }

    fun serviceStopped(generation: Long) {
        // A stop from an older service start carries a stale generation and is ignored, so it
        // cannot clear a newer session.
        if (foreground.value?.generation != generation) return
        foreground.value = null
        foregroundJobs.clear()
        if (!visible) {
            background()
        }
    }
}
