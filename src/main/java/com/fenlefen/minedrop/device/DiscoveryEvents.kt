/*
 * Callbacks for records found, records lost by key, and status changes.
 */
package com.fenlefen.minedrop.device

interface DiscoveryEvents {
    fun found(record: DiscoveryRecord)
    fun lost(key: String)
    fun status(status: DiscoveryStatus, failure: String? = null)
}
