package com.fenlefen.minedrop.transfer

import kotlinx.serialization.Serializable

/** One item's final disposition. */
@Serializable
enum class TransferItemStatus {
    /**
     * Only VERIFIED may carry a saved path and must have no failure.
     */
    VERIFIED,
    FAILED,
    RETRYABLE,
}
