/*
 * A contract for driving transfers: observers read the current job list from a StateFlow, and
 * every other call acts on one transfer by its id.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import kotlinx.coroutines.flow.StateFlow

interface TransferCoordinator {
    val jobs: StateFlow<List<TransferJob>>
    /**
     * Declares DeviceUpdateRequired as a checked exception so that Java callers can catch it.
     */
    @Throws(DeviceUpdateRequired::class)
    suspend fun enqueue(content: SelectedContent, target: DiscoveredDevice)
    suspend fun accept(transferId: String)
    suspend fun reject(transferId: String)
    suspend fun confirmIdentity(transferId: String, matches: Boolean)
    suspend fun pause(transferId: String)
    suspend fun resume(transferId: String)
    suspend fun cancel(transferId: String)
}
