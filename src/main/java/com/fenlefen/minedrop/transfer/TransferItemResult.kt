/*
 * Validates one entry's serialized transfer outcome when it is constructed, so a status, size,
 * failure and saved path that contradict each other throw IllegalArgumentException.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.WireStringSerializer
import kotlinx.serialization.Serializable

/** Outcome for one entry. VERIFIED has no failure; every other status has one. */
@Serializable
data class TransferItemResult(
    @Serializable(with = WireStringSerializer::class)
    val entryId: String,
    val status: TransferItemStatus,
    val bytes: Long,
    @Serializable(with = WireStringSerializer::class)
    val savedPath: String? = null,
    val failure: TransferFailure? = null,
) {
    init {
        require(entryId.isNotBlank()) { "result entry id is empty" }
        require(bytes >= 0) { "negative result size" }
        require((status == TransferItemStatus.VERIFIED) == (failure == null)) {
            "item failure does not match status"
        }
        require(savedPath == null || savedPath.isNotBlank()) { "saved path is empty" }
        // Only a VERIFIED item may carry a savedPath, though it may still leave it null; for
        // example, a RETRYABLE result with a path is rejected.
        require(status == TransferItemStatus.VERIFIED || savedPath == null) {
            "unverified item cannot have a final path"
        }
    }
}
