package com.fenlefen.minedrop.noise

/**
 * Open, so more specific handshake and cipher errors can extend it.
 */
internal open class NoiseException(message: String, cause: Throwable? = null) : Exception(message, cause)
