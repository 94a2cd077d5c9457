/*
 * Lists the failure reasons a transfer can report, as a serializable enum with eight constants.
 */
package com.fenlefen.minedrop.transfer

import kotlinx.serialization.Serializable

/** Reason a transfer failed. */
@Serializable
enum class TransferFailure {
    IDENTITY_MISMATCH,
    TIMED_OUT,
    ACCESS_REVOKED,
    SOURCE_CHANGED,
    NO_SPACE,
    CORRUPT,
    IO_ERROR,
    PROTOCOL_ERROR
}
