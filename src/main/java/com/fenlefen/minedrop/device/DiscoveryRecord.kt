/*
 * Pairs a lookup key with a decoded advertisement and the set of endpoints found for it.
 */
package com.fenlefen.minedrop.device

data class DiscoveryRecord(
    val key: String,
    val advertisement: DeviceAdvertisement,
    val endpoints: Set<DeviceEndpoint>,
)
