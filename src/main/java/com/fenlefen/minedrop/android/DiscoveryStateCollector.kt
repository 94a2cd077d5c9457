/*
 * Copies each emitted discovery state into the controller's mutable state, then has the controller
 * refresh its address.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.device.DiscoveryState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DiscoveryStateCollector(
    private val controller: AndroidTransferController,
) : FlowCollector<DiscoveryState> {
    override suspend fun emit(value: DiscoveryState) {
        controller.mutable.update { state -> state.copy(discovery = value) }
        // Called only after the new discovery value has been written into the state.
        controller.refreshAddress()
    }
}
