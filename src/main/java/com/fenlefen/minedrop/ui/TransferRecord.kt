/*
 * Pairs a peer name and TransferStats with a finishedAt Long; equality compares all three.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.TransferStats

data class TransferRecord(
  val peerName: String,
  val stats: TransferStats,
  val finishedAt: Long,
)
