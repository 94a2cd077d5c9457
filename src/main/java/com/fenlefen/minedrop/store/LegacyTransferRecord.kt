/*
 * Holds one finished transfer's direction, peer name, finish time and stats; completed defaults to
 * true.
 */
package com.fenlefen.minedrop.store

import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferStats

data class LegacyTransferRecord(
    val direction: TransferDirection,
    val peerName: String,
    val finishedAt: Long,
    val stats: TransferStats,
    val completed: Boolean = true,
)
