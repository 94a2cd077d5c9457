package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.transfer.BackgroundTransferSnapshot

/** True when every snapshot peer is discovered, or discovery was denied or failed. */
internal fun discoveryReady(state: DiscoveryState, snapshot: BackgroundTransferSnapshot): Boolean {
    val hints = state.devices.map { it.advertisement.identityHint }.toSet()
    // An empty peer list is ready at once. Denial or failure also counts as ready, so waiters
    // never hang.
    return snapshot.peers.all { DiscoveryTxt.identityHint(it) in hints } ||
        state.status in setOf(DiscoveryStatus.PERMISSION_DENIED, DiscoveryStatus.FAILED)
}
