/*
 * Exception tagged with a ContentAccessFailure reason that callers can branch on.
 */
package com.fenlefen.minedrop.transfer

class ContentAccessException(
    val reason: ContentAccessFailure,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
