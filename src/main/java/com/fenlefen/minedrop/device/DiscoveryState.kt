/*
 * Holds a discovery status, the devices found and an optional failure message, and checks on
 * construction that they agree.
 */
package com.fenlefen.minedrop.device

data class DiscoveryState(
    val status: DiscoveryStatus,
    val devices: List<DiscoveredDevice> = emptyList(),
    val failure: String? = null,
) {
    init {
        // Each device's service id must be unique within the list.
        require(devices.map(DiscoveredDevice::serviceId).distinct().size == devices.size) {
            "duplicate discovery service id"
        }
        // A message must be present exactly when the status is FAILED, so SEARCHING with a message
        // throws.
        require((status == DiscoveryStatus.FAILED) == (failure != null)) {
            "discovery failure does not match status"
        }
        require(failure == null || !failure.isBlank()) {
            "discovery failure is empty"
        }
    }
}
