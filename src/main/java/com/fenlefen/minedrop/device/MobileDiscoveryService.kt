/*
 * Keeps a live list of nearby devices from a platform discovery session and publishes it with the
 * search status as a StateFlow. Each entry point switches to the main thread, so fields are only
 * touched there. begin stops any earlier session, which bumps the generation, then opens a new
 * session through the injected factory with an events sink tagged with that generation. Session
 * callbacks hop back to the main thread and are dropped once the generation has moved on. Records
 * are kept per key, then merged per identity hint into one device each.
 */
package com.fenlefen.minedrop.device

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * open receives the advertisement to publish, or null when only browsing, plus the events sink,
 * and may return null.
 */
internal open class MobileDiscoveryService(
    private val open: (DeviceAdvertisement?, DiscoveryEvents) -> MobileDiscoverySession?,
) : DiscoveryService {
    private val mutableState =
        MutableStateFlow(DiscoveryState(DiscoveryStatus.STOPPED))

    override val state: StateFlow<DiscoveryState> = mutableState.asStateFlow()

    /**
     * Insertion order matters: devices() takes the last record of each identity as its newest.
     */
    private val records = linkedMapOf<String, DiscoveryRecord>()
    private var ownHint: String? = null
    private var published: DeviceAdvertisement? = null
    private var session: MobileDiscoverySession? = null
    /**
     * Bumped by every stop(); events and resolve compare against it to discard results from a
     * replaced session.
     */
    private var generation: Long = 0

    suspend fun browse(identityHint: String) = begin(identityHint, advertisement = null)

    override suspend fun start(advertisement: DeviceAdvertisement) =
        begin(advertisement.identityHint, advertisement)

    override suspend fun update(advertisement: DeviceAdvertisement) {
        withContext(Dispatchers.Main) {
            // Fails with IllegalStateException when no session exists or the identity differs.
            check(session != null && ownHint == advertisement.identityHint) {
                "discovery is not running for this identity"
            }
            begin(advertisement.identityHint, advertisement)
        }
    }

    private suspend fun begin(identityHint: String, advertisement: DeviceAdvertisement?) {
        withContext(Dispatchers.Main) {
            // The results are discarded; anything these calls throw surfaces before stop(),
            // leaving a running session as it was.
            DiscoveryTxt.instanceName(identityHint)
            advertisement?.let(DiscoveryTxt::encode)
            // Converting to sets makes the comparison with published below ignore element order
            // and duplicates.
            val expected = advertisement?.let {
                it.copy(
                    versions = it.versions.toSet(),
                    capabilities = it.capabilities.toSet(),
                )
            }
            // Already searching with the same identity and advertisement: nothing to restart.
            if (
                session != null &&
                ownHint == identityHint &&
                published == expected &&
                state.value.status == DiscoveryStatus.SEARCHING
            ) {
                return@withContext
            }
            // stop() increments generation, so the value captured next belongs only to the new
            // session.
            stop()
            ownHint = identityHint
            published = expected
            mutableState.value = DiscoveryState(DiscoveryStatus.STARTING)
            val current = generation
            val events = MobileDiscoveryEvents(current, this@MobileDiscoveryService)
            try {
                session = open(expected, events)
            } catch (failure: Exception) {
                // Cancellation is rethrown so it is not reported as a discovery failure.
                if (failure is CancellationException) throw failure
                // Delivered through onMain, so FAILED is set after this block returns, and only if
                // no stop() ran in between.
                events.status(
                    DiscoveryStatus.FAILED,
                    failure.message ?: "discovery start failed",
                )
            }
        }
    }

    override suspend fun resolve(serviceId: String): DiscoveredDevice? =
        withContext(Dispatchers.Main) {
            val active = session ?: return@withContext null
            val current = generation
            // serviceId is "mdns:" plus the identity hint; one device may have several record
            // keys, each resolved in turn.
            val keys = records.values
                .filter { "mdns:${it.advertisement.identityHint}" == serviceId }
                .map { it.key }
            for (key in keys) {
                val observed = records[key] ?: continue
                // This call suspends, so records and generation may change before it returns.
                val resolved = active.resolve(key)
                // Discovery restarted while resolving: the result is stale.
                if (current != generation) return@withContext null
                // The record was replaced or removed meanwhile: keep the newer state.
                if (records[key] !== observed) continue
                if (
                    resolved != null &&
                    resolved.advertisement.identityHint != ownHint &&
                    resolved.endpoints.isNotEmpty()
                ) {
                    // Removing before reinserting moves the key to the end, making the resolved
                    // record the newest.
                    records.remove(key)
                    records[key] = resolved
                } else {
                    // A failed resolve, the device's own identity, or no endpoints drops the
                    // record.
                    records.remove(key)
                }
            }
            if (state.value.status != DiscoveryStatus.SEARCHING) return@withContext null
            mutableState.value = state.value.copy(devices = devices())
            state.value.devices.firstOrNull { it.serviceId == serviceId }
        }

    /**
     * Example: records in order A1(hint h, port 5000, e1), A2(h, port 6000, e2), A3(h, port 5000,
     * e3) give one device with A3's advertisement and endpoints {e1, e3}; A2 is left out because
     * its port differs.
     */
    private fun devices(): List<DiscoveredDevice> =
        records.values.groupBy { it.advertisement.identityHint }
            .map { (_, group) ->
                val advertisement = group.last().advertisement
                DiscoveredDevice(
                    serviceId = "mdns:${advertisement.identityHint}",
                    advertisement = advertisement,
                    endpoints = group
                        .filter { it.advertisement.port == advertisement.port }
                        .flatMap(DiscoveryRecord::endpoints)
                        .toSet(),
                )
            }
            .sortedWith(compareBy({ it.advertisement.name }, { it.serviceId }))

    /**
     * Fields are cleared before close(), and the finally block publishes STOPPED even if close()
     * throws.
     */
    override suspend fun stop() {
        withContext(Dispatchers.Main) {
            generation += 1
            val active = session
            session = null
            ownHint = null
            published = null
            records.clear()
            try {
                active?.close()
            } finally {
                mutableState.value = DiscoveryState(DiscoveryStatus.STOPPED)
            }
        }
    }

    suspend fun permissionDenied() {
        withContext(Dispatchers.Main) {
            stop()
            // Overwrites the STOPPED that stop() just published.
            mutableState.value = DiscoveryState(DiscoveryStatus.PERMISSION_DENIED)
        }
    }

    /**
     * Delivers one session's events on the main thread, where the service keeps its state, and
     * drops them once a newer session has started.
     */
    private class MobileDiscoveryEvents(
        private val generation: Long,
        private val service: MobileDiscoveryService,
    ) : DiscoveryEvents {
        override fun found(record: DiscoveryRecord) = onMain {
            // The device's own advertisement and records without an endpoint are not listed.
            if (record.advertisement.identityHint == service.ownHint || record.endpoints.isEmpty()) return@onMain
            // Re-inserting moves the key to the end, so devices() takes it as the newest record.
            service.records.remove(record.key)
            service.records[record.key] = record
            publish()
        }

        override fun lost(key: String) = onMain {
            // State is republished only when a record was actually removed.
            if (service.records.remove(key) != null) publish()
        }

        override fun status(status: DiscoveryStatus, failure: String?) = onMain {
            // Devices are listed only while searching, and failure text only for FAILED, with a
            // default when none is given.
            val devices = if (status == DiscoveryStatus.SEARCHING) service.devices() else emptyList()
            service.mutableState.value = DiscoveryState(
                status,
                devices,
                if (status == DiscoveryStatus.FAILED) failure ?: "discovery failed" else null,
            )
        }

        private fun publish() {
            // Outside SEARCHING, records are still kept but not shown.
            if (service.state.value.status == DiscoveryStatus.SEARCHING) {
                service.mutableState.value = service.state.value.copy(devices = service.devices())
            }
        }

        private fun onMain(block: () -> Unit) {
            // Main.immediate runs the block at once when already on the main thread, otherwise it
            // is posted; the generation check runs when the block executes, so events queued
            // before stop() are dropped.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                if (generation == service.generation) block()
            }
        }
    }
}
