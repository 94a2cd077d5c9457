/*
 * Runs device discovery over Android's NsdManager: each session registers this device's
 * advertisement as a DNS-SD service when there is one, browses the same service type, and turns
 * found services into DiscoveryRecords by resolving them. Resolutions are serialized process-wide
 * through a mutex and a shared deferred, so each new one first waits, up to a timeout, for the
 * callback of the one before. Found records are reported from coroutines on the main dispatcher,
 * while losses are reported directly from the NSD callback. close cancels pending resolutions and
 * stops discovery and registration.
 */
package com.fenlefen.minedrop.device

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The factory builds every session on the application context, so sessions never keep the caller's
 * context.
 */
internal class AndroidDiscoveryService(context: Context) : MobileDiscoveryService({ advertisement, events ->
    AndroidDiscoverySession(context.applicationContext, advertisement, events)
}) {
    companion object {
        /**
         * Below SDK level 37 this is always true; from 37 on, the ACCESS_LOCAL_NETWORK runtime
         * permission must be granted.
         */
        fun hasLocalNetworkPermission(context: Context): Boolean = Build.VERSION.SDK_INT < 37 ||
            context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Completed when the NSD resolution last started has called back. NsdManager serves one
 * resolution at a time in the whole process, so a new one waits for an abandoned one first.
 */
private var pendingNsdResolution: CompletableDeferred<Unit>? = null

/**
 * Held across a whole resolution, from waiting on the previous callback until this one's result
 * arrives or times out, so resolveService is never called twice at once from here.
 */
private val nsdResolution = Mutex()

/** How long one NSD resolution may take. */
private const val RESOLVE_MS = 10_000L

/**
 * One NSD session: registers this device's advertisement (when there is one) with the TXT record
 * from [DiscoveryTxt], discovers [DiscoveryService.SERVICE_TYPE], resolves each service found and
 * reports found, lost and status to [events].
 */
internal class AndroidDiscoverySession(
    context: Context,
    advertisement: DeviceAdvertisement?,
    private val events: DiscoveryEvents,
) : MobileDiscoverySession {
    private val nsd = checkNotNull(context.getSystemService(NsdManager::class.java))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Latest NsdServiceInfo per service name; resolve reads it, so a service lost before its
     * resolution starts gives null.
     */
    private val services = ConcurrentHashMap<String, NsdServiceInfo>()

    /**
     * Exists exactly when there is an advertisement, and close uses its presence to decide whether
     * to unregister; only a registration failure is reported, as FAILED status.
     */
    private val registration = advertisement?.let {
        object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) =
                events.status(DiscoveryStatus.FAILED, "NSD registration failed ($errorCode)")
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        }
    }

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) = events.status(DiscoveryStatus.SEARCHING)
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
            events.status(DiscoveryStatus.FAILED, "NSD discovery failed ($errorCode)")
        override fun onDiscoveryStopped(serviceType: String) = Unit
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            val key = serviceInfo.serviceName
            services[key] = serviceInfo
            // Every found callback launches its own resolution, so a repeat for the same name
            // overwrites the entry and resolves again; a null result reports nothing.
            scope.launch { resolve(key)?.let(events::found) }
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            services.remove(serviceInfo.serviceName)
            // Lost is reported even for names that were never resolved.
            events.lost(serviceInfo.serviceName)
        }
    }

    init {
        // registration is non-null exactly when advertisement is; testing both lets both be used
        // as non-null.
        if (advertisement != null && registration != null) {
            val info = NsdServiceInfo().apply {
                serviceName = DiscoveryTxt.instanceName(advertisement.identityHint)
                serviceType = DiscoveryService.SERVICE_TYPE
                port = advertisement.port
                // TXT values are bytes but setAttribute takes strings, so each value goes through
                // UTF-8 decoding, which replaces malformed sequences.
                DiscoveryTxt.encode(advertisement).forEach { (key, value) -> setAttribute(key, value.decodeToString()) }
            }
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration)
        }
        nsd.discoverServices(DiscoveryService.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
    }

    override suspend fun resolve(key: String): DiscoveryRecord? {
        val service = services[key] ?: return null
        val resolved = nsdResolution.withLock {
            // The previous resolution may belong to another session; the timeout keeps a callback
            // that never comes from blocking every later resolve.
            withTimeoutOrNull(RESOLVE_MS) { pendingNsdResolution?.await() }
            val callback = CompletableDeferred<Unit>()
            val result = CompletableDeferred<NsdServiceInfo?>()
            // Published before resolveService is called, so the next resolve waits for this
            // callback even if this coroutine times out or is cancelled.
            pendingNsdResolution = callback
            nsd.resolveService(service, object : NsdManager.ResolveListener {
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    result.complete(serviceInfo)
                    callback.complete(Unit)
                }

                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    result.complete(null)
                    callback.complete(Unit)
                }
            })
            // On timeout the block yields null and resolve returns null, while the pending
            // deferred still waits for the late callback.
            withTimeoutOrNull(RESOLVE_MS) { result.await() }
        } ?: return null
        // A service whose TXT record does not decode, or that resolved without a host, is dropped;
        // the endpoint uses the single resolved host and port.
        val advertisement = DiscoveryTxt.decode(resolved.attributes, resolved.port) ?: return null
        val host = resolved.host?.hostAddress ?: return null
        return DiscoveryRecord(key, advertisement, setOf(DeviceEndpoint(host, resolved.port)))
    }

    override fun close() {
        // Cancelling the scope stops pending resolutions, so no found event follows close.
        scope.cancel()
        // Stopping fails for a discovery that never started; the session ends either way.
        runCatching { nsd.stopServiceDiscovery(discovery) }
        registration?.let { listener -> runCatching { nsd.unregisterService(listener) } }
    }
}
