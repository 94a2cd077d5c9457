package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import kotlin.jvm.internal.Ref

private suspend fun recordProgress(
    bytes: Int,
    completedBytes: Ref.LongRef,
    peakBytes: Ref.LongRef,
    verifiedBytes: Ref.LongRef,
    chunkOffsets: Map<Int, TransferChunkCheckpoint>,
    processedItems: Ref.IntRef,
    entry: TransferEntry,
    onProgress: suspend (TransferProgress) -> Unit,
) {
    completedBytes.element += bytes
    val heapBytes = chunkOffsets.values.sumOf { it.size.toLong() }
    // Reported bytes never decrease: verified 100 plus held chunks 30+20 reports 150; later 120
    // verified alone still reports 150.
    peakBytes.element = maxOf(peakBytes.element, verifiedBytes.element + heapBytes)
    onProgress(TransferProgress(peakBytes.element, processedItems.element, entry.id))
}
