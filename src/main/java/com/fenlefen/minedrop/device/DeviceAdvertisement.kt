/*
 * Holds what a device advertises about itself: name, identity hint, port, protocol versions,
 * content kinds it can receive and whether it accepts transfers.
 */
package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.transfer.TransferContentKind

data class DeviceAdvertisement(
    val name: String,
    val identityHint: String,
    val port: Int,
    val versions: Set<Int>,
    val capabilities: Set<TransferContentKind>,
    val acceptingTransfers: Boolean
) {
    init {
        require(name.isNotBlank()) { "device name is empty" }
        require(identityHint.isNotBlank()) { "device identity hint is empty" }
        require(port in 1..65_535) { "invalid device port" }
        // The versions set must be non-empty, and every version must be positive.
        require(versions.isNotEmpty() && versions.all { it > 0 }) { "invalid protocol versions" }
    }
}
