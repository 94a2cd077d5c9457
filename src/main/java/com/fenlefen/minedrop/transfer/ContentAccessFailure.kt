/*
 * Reason codes carried by ContentAccessException and recorded per unavailable item.
 */
package com.fenlefen.minedrop.transfer

enum class ContentAccessFailure {
    UNAVAILABLE,
    ACCESS_REVOKED,
    SOURCE_CHANGED,
    IO_ERROR,
}
