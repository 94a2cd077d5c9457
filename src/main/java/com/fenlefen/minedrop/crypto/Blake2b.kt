package com.fenlefen.minedrop.crypto

import com.fenlefen.minedrop.noise.NoiseException

object Blake2b {
    const val HASH_SIZE = 64
    private const val BLOCK_SIZE = 128

    /**
     * BLAKE2b-512 digest (HASHLEN = 64).
     * Internally delegates to libsodium's crypto_generichash (which is BLAKE2b).
     */
    fun hash512(message: ByteArray): ByteArray = hash(message, HASH_SIZE)

    /**
     * BLAKE2b-256 digest, computed through libsodium's crypto_generichash.
     */
    fun hash256(message: ByteArray): ByteArray = hash(message, 32)

    private fun hash(message: ByteArray, length: Int): ByteArray {
        Sodium.ensureInit()
        return SodiumPlatform.hash(message, length)
    }

    /** HMAC over BLAKE2b-512 with a 128-byte block. */
    fun hmac(key: ByteArray, message: ByteArray): ByteArray {
        // Keys longer than the 128-byte block are first hashed down to 64 bytes. Shorter keys are
        // used as they are.
        var normalizedKey = if (key.size > BLOCK_SIZE) hash512(key) else key
        // copyOf zero-pads the key to exactly 128 bytes, so both index loops stay in range.
        normalizedKey = normalizedKey.copyOf(BLOCK_SIZE)
        val inner = ByteArray(BLOCK_SIZE)
        for (index in inner.indices) inner[index] = (normalizedKey[index].toInt() xor 0x36).toByte()
        val outer = ByteArray(BLOCK_SIZE)
        for (index in outer.indices) outer[index] = (normalizedKey[index].toInt() xor 0x5c).toByte()
        return hash512(outer + hash512(inner + message))
    }

    /** Noise HKDF: derives 2 or 3 outputs from a 64-byte chaining key and 0 or 32 bytes of input. */
    fun hkdf(chainingKey: ByteArray, inputKeyMaterial: ByteArray, outputs: Int): List<ByteArray> {
        if (
            chainingKey.size != HASH_SIZE ||
            inputKeyMaterial.size !in setOf(0, 32) ||
            outputs !in 2..3
        ) {
            throw NoiseException("invalid Noise HKDF parameters")
        }
        // Empty input key material is allowed. The temporary key is then the HMAC of an empty
        // message.
        val temporaryKey = hmac(chainingKey, inputKeyMaterial)
        val results = ArrayList<ByteArray>(outputs)
        var previous = ByteArray(0)
        for (index in 0 until outputs) {
            // Each output is HMAC(temporaryKey, previous output plus counter), with the counter
            // starting at 1. The first round has no previous output.
            previous = hmac(temporaryKey, previous + byteArrayOf((index + 1).toByte()))
            results += previous
        }
        return results
    }
}
