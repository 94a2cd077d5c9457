/*
 * Gives summaries of a permission list: whether any exist, and which distinct peers they name,
 * recomputed on every access.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity

/** Background transfer permissions held for an identity. */
class BackgroundTransferSnapshot internal constructor(
    internal val identity: DeviceIdentity,
    internal val permissions: List<BackgroundTransferPermission>,
) {
    val hasTransfers: Boolean
        get() = permissions.isNotEmpty()

    /**
     * Several permissions for one peer collapse into a single entry.
     */
    val peers: Set<DeviceIdentity>
        get() = permissions.map { it.peer }.toSet()
}
