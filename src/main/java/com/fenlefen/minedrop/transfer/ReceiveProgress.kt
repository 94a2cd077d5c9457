package com.fenlefen.minedrop.transfer

/** Receive progress with an optional file name. */
public data class ReceiveProgress(
    /** Number of offered assets. */
    val offeredAssets: Int,
    val stats: TransferStats,
    val fileName: String? = null,
)
