/*
 * Extends the device directory with suspend calls to start, stop and update advertising under a
 * fixed service type.
 */
package com.fenlefen.minedrop.device

interface DiscoveryService : DeviceDirectory {
    suspend fun start(advertisement: DeviceAdvertisement)

    suspend fun stop()

    suspend fun update(advertisement: DeviceAdvertisement)

    companion object {
        const val SERVICE_TYPE: String = "_minedrop._tcp"
    }
}
