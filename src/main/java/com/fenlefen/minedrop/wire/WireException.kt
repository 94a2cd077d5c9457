/*
 * Exception carrying an ErrorCode alongside the usual message and cause.
 */
package com.fenlefen.minedrop.wire

class WireException(
    val code: ErrorCode,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
