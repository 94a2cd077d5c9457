package com.fenlefen.minedrop.session

/** A TCP I/O failure. */
open class TransportException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
