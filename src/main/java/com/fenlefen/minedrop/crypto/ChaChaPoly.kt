/*
 * Seals and opens ChaCha20-Poly1305 IETF messages for the Noise layer. Both directions check the
 * 32-byte key, make sure libsodium is ready, turn the 64-bit counter into a 12-byte nonce and pass
 * the work to SodiumPlatform, whose decrypt turns authentication failure into NoiseException.
 */
package com.fenlefen.minedrop.crypto

import com.fenlefen.minedrop.noise.NoiseException

object ChaChaPoly {
    const val TAG_SIZE = 16

    fun encrypt(key: ByteArray, nonce: ULong, associatedData: ByteArray, plaintext: ByteArray): ByteArray {
        key.checkKey()
        Sodium.ensureInit()
        // For example, counter 1 becomes the bytes 00 00 00 00 01 00 00 00 00 00 00 00.
        return SodiumPlatform.encrypt(key, nonceBytes(nonce), associatedData, plaintext)
    }

    @Throws(NoiseException::class)
    fun decrypt(key: ByteArray, nonce: ULong, associatedData: ByteArray, ciphertext: ByteArray): ByteArray {
        key.checkKey()
        // Input under 16 bytes cannot hold a tag, so it is rejected before libsodium runs.
        if (ciphertext.size < TAG_SIZE) throw NoiseException("ciphertext shorter than authentication tag")
        Sodium.ensureInit()
        return SodiumPlatform.decrypt(key, nonceBytes(nonce), associatedData, ciphertext)
    }

    private fun ByteArray.checkKey() {
        if (size != 32) throw NoiseException("ChaChaPoly key must be 32 bytes")
    }

    /** 96-bit nonce: four zero bytes followed by the counter in little-endian order. */
    private fun nonceBytes(nonce: ULong): ByteArray = ByteArray(12).also { result ->
        for (index in 0 until 8) result[index + 4] = (nonce shr (index * 8)).toByte()
    }
}
