/*
 * Immutable value pairing an id and device name with a TransferDirection, two Long counts and a
 * completed flag.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.TransferDirection

data class LegacyHistory(
    val id: String,
    val deviceName: String,
    val direction: TransferDirection,
    val items: Long,
    val bytes: Long,
    val completed: Boolean,
)
