package com.fenlefen.minedrop.transfer

/** Outcome counts and byte total of a transfer. */
data class TransferStats(val sent: Int, val skipped: Int, val failed: Int, val bytes: Long)
