/*
 * Serializable fixed set of codes that an Error message can carry.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
enum class ErrorCode {
    NO_COMMON_VERSION,
    PROTOCOL_ERROR,
    TOO_LARGE,
}
