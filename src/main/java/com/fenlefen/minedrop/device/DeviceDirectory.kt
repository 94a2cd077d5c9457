/*
 * Publishes the discovery state and resolves a service id to a device, or null.
 */
package com.fenlefen.minedrop.device

import kotlinx.coroutines.flow.StateFlow

interface DeviceDirectory {
    val state: StateFlow<DiscoveryState>
    suspend fun resolve(serviceId: String): DiscoveredDevice?
}
