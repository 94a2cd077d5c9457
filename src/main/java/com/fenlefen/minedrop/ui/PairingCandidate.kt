/*
 * Immutable value holding a display name and a host string; equality compares both.
 */
package com.fenlefen.minedrop.ui

data class PairingCandidate(val name: String, val host: String)
