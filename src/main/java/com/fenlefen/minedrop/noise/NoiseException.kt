package com.fenlefen.minedrop.noise

/**
 * Open, so more specific handshake and cipher errors can extend it.
 */
internal open class NoiseException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** A Noise message (or its plaintext plus tag) would exceed 65535 bytes. */
internal class MessageTooLarge(val size: Long) : NoiseException("Noise message of $size bytes exceeds 65535")

/** The 64-bit nonce reached its reserved maximum; the cipher may not be used again. */
internal class NonceExhausted : NoiseException("Noise nonce exhausted")
