/*
 * Turns shared counters into SendProgress snapshots for the progress callback; sendResultProgress
 * binds one asset's counters into a lambda forwarding each update to sendPublishResult.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta
import kotlin.jvm.internal.Ref

/** Progress callback for [meta] that publishes read bytes, transferred bytes and the verifying flag. */
internal fun sendResultProgress(
    meta: AssetMeta,
    onProgress: suspend (SendProgress) -> Unit,
    assets: List<AssetMeta>,
    totalBytes: Long?,
    sent: Ref.IntRef,
    skipped: Ref.IntRef,
    failed: Ref.IntRef,
    bytes: Ref.LongRef,
): suspend (Long, Long, Boolean) -> Unit = { read, transferred, verifying ->
    sendPublishResult(meta, onProgress, assets, totalBytes, sent, skipped, failed, bytes, read, transferred, verifying)
}

/**
 * Reads the Ref counters at call time, so each snapshot reflects their current values; meta may be
 * null.
 */
internal suspend fun sendPublishResult(
    meta: AssetMeta?,
    onProgress: suspend (SendProgress) -> Unit,
    assets: List<AssetMeta>,
    totalBytes: Long?,
    sent: Ref.IntRef,
    skipped: Ref.IntRef,
    failed: Ref.IntRef,
    bytes: Ref.LongRef,
    readBytes: Long,
    transferred: Long,
    verifying: Boolean,
) {
    // Adds transferred to bytes without storing it: 4096 plus 1024 reports 5120.
    onProgress(
        SendProgress(
            assets.size, totalBytes,
            TransferStats(sent.element, skipped.element, failed.element, bytes.element + transferred),
            asset = meta, readBytes = readBytes, verifying = verifying,
        ),
    )
}
