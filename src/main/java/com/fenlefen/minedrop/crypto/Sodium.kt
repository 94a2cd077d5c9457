/*
 * Starts libsodium once, on first use of this object, and gives callers a readiness check that
 * throws IllegalStateException if startup did not take effect.
 */
package com.fenlefen.minedrop.crypto

internal object Sodium {
    init {
        SodiumPlatform.initialize()
    }

    fun ensureInit() {
        if (!SodiumPlatform.initialized()) throw IllegalStateException("libsodium initialization failed")
    }

    internal fun randomBytes(size: Int): ByteArray {
        ensureInit()
        return SodiumPlatform.randomBytes(size)
    }
}
