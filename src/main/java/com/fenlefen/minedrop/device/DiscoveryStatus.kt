/*
 * Lists the states discovery can report; DiscoveryState requires a failure message only for
 * FAILED.
 */
package com.fenlefen.minedrop.device

enum class DiscoveryStatus {
    STOPPED,
    STARTING,
    SEARCHING,
    PERMISSION_DENIED,
    NETWORK_UNAVAILABLE,
    FAILED,
}
