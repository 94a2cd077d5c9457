/*
 * Resolves a key to a discovery record, or null, until the session is closed.
 */
package com.fenlefen.minedrop.device

interface MobileDiscoverySession {
    suspend fun resolve(key: String): DiscoveryRecord?

    fun close()
}
