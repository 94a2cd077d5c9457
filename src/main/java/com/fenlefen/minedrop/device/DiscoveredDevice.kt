/*
 * Pairs a non-blank service id with a device's advertisement and endpoints.
 */
package com.fenlefen.minedrop.device

data class DiscoveredDevice(
    val serviceId: String,
    val advertisement: DeviceAdvertisement,
    val endpoints: Set<DeviceEndpoint>
) {
    init { require(serviceId.isNotBlank()) { "discovery service id is empty" } }
}
