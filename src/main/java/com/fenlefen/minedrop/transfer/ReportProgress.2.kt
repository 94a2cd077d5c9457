package com.fenlefen.minedrop.transfer

import kotlin.jvm.internal.Ref

/**
 * Per-chunk progress stays *monotonic*: the highest byte count seen so far is
 * held in [peak] and reported, so a shorter read never moves progress backwards.
 */
internal suspend fun reportProgress(
  read: Long,
  peak: Ref.LongRef,
  completedBytes: Ref.LongRef,
  onProgress: suspend (TransferProgress) -> Unit,
  processed: Ref.IntRef,
  entry: TransferEntry,
) {
  // Example: with 1000 completed bytes, a read of 200 reports 1200. A later read of 100 still
  // reports 1200.
  peak.element = maxOf(peak.element, completedBytes.element + read)
  onProgress(
    TransferProgress(
      bytesProcessed = peak.element,
      itemsProcessed = processed.element,
      currentItem = entry.id,
    ),
  )
}
