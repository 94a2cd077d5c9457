/*
 * Snapshot of a send's totals, running stats and current asset state.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta

data class SendProgress(
    val totalAssets: Int,
    val totalBytes: Long?,
    val stats: TransferStats,
    val asset: AssetMeta? = null,
    /** Bytes read for [asset] so far. */
    val readBytes: Long = 0,
    val verifying: Boolean = false,
) {
    /**
     * Assets finished in any outcome: 3 sent, 1 skipped, 1 failed gives 5.
     */
    val processed: Int get() = stats.sent + stats.skipped + stats.failed
}
