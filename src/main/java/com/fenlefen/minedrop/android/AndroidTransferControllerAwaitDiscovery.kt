package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.transfer.BackgroundTransferSnapshot
import kotlinx.coroutines.flow.first

/** Waits until every snapshot peer is discovered or discovery is denied or fails. */
internal suspend fun AndroidTransferController.awaitDiscovery(snapshot: BackgroundTransferSnapshot): DiscoveryState =
    discovery.state.first { discoveryReady(it, snapshot) }
