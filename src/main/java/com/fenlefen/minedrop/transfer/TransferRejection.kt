package com.fenlefen.minedrop.transfer

import kotlinx.serialization.Serializable

/** Reason a receiver rejects a transfer. */
@Serializable
public enum class TransferRejection {
    /**
     * Serialized by constant name, so renaming a constant changes its encoded value.
     */
    DECLINED,
    TIMED_OUT,
    BUSY,
    RECEIVING_DISABLED,
    UNSUPPORTED_CONTENT,
}
