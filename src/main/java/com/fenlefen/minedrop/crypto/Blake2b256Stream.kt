/*
 * Wraps one libsodium generic-hash state for incremental 32-byte BLAKE2b hashing. The nullable
 * state doubles as the open/closed flag: update and finish reach it only while it is non-null, and
 * close nulls it first, so calling close again does nothing.
 */
package com.fenlefen.minedrop.crypto

import com.ionspin.kotlin.crypto.generichash.GenericHashState
import com.fenlefen.minedrop.noise.NoiseException

/**
 * Streaming BLAKE2b-256 hash backed by a libsodium generic-hash state.
 * [finish] closes the stream; further use throws.
 */
class Blake2b256Stream : AutoCloseable {
    /**
     * Built eagerly at construction, so a libsodium initialization failure surfaces as
     * IllegalStateException from the constructor.
     */
    private var state: GenericHashState? = run {
        Sodium.ensureInit()
        SodiumPlatform.createHashState()
    }

    fun update(chunk: ByteArray) {
        val handle = state ?: throw NoiseException("BLAKE2b stream is closed")
        // An empty chunk skips the native call.
        if (chunk.isNotEmpty()) SodiumPlatform.updateHashState(handle, chunk)
    }

    fun finish(): ByteArray {
        val handle = state ?: throw NoiseException("BLAKE2b stream is closed")
        return try {
            SodiumPlatform.finishHashState(handle)
        } finally {
            // The stream closes even when finalizing throws, so a failed finish cannot be retried.
            close()
        }
    }

    override fun close() {
        val handle = state ?: return
        state = null
        SodiumPlatform.releaseHashState(handle)
    }
}
