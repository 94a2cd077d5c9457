/*
 * Records one transfer entry's resumable state: either strictly ordered chunk checkpoints or a
 * single final result, never both, checked on construction.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferItemResult
import com.fenlefen.minedrop.transfer.TransferItemStatus
import kotlinx.serialization.Serializable

@Serializable
data class TransferEntryState(
    val entryId: WireString,
    val chunks: List<TransferChunkCheckpoint> = emptyList(),
    val completed: List<TransferItemResult> = emptyList(),
) {
    init {
        require(entryId.isNotBlank()) { "empty entry state id" }
        // Strictly increasing indices reject duplicates, while empty and single-element lists
        // pass.
        require(chunks.zipWithNext().all { it.first.index < it.second.index }) {
            "checkpoints must be unique and ordered"
        }
        // Allows at most one result, for this entry, not RETRYABLE, and only without chunks.
        require(completed.size <= 1 && completed.all { it.entryId == entryId && it.status != TransferItemStatus.RETRYABLE } && (completed.isEmpty() || chunks.isEmpty())) { "invalid completed entry state" }
    }

    constructor(entryId: WireString, result: TransferItemResult) : this(entryId, emptyList(), listOf(result))
    val result: TransferItemResult? get() = completed.singleOrNull()
}
