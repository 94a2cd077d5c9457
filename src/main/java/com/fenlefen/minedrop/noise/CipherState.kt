/*
 * Holds an optional 32-byte ChaChaPoly key and a counter used as the nonce, and encrypts or
 * decrypts one message per call. The counter advances only when the cipher call returns without
 * throwing. Without a key, both directions return copies of their input unchanged. initializeKey
 * resets the counter to zero.
 */
package com.fenlefen.minedrop.noise

import com.fenlefen.minedrop.crypto.ChaChaPoly

internal class CipherState(
    private var key: ByteArray? = null,
) {
    internal var n: ULong = 0u

    init {
        initializeKey(key)
    }

    val hasKey: Boolean
        get() = key != null

    internal fun initializeKey(key: ByteArray?) {
        require(key == null || key.size == 32) { throw NoiseException("cipher key must be 32 bytes") }
        // Stores a copy, so later changes to the caller's array do not alter this state.
        this.key = key?.copyOf()
        n = 0u
    }

    @Throws(MessageTooLarge::class, NonceExhausted::class)
    fun encryptWithAd(associatedData: ByteArray, plaintext: ByteArray): ByteArray {
        val currentKey = key
        // The tag is counted only when a key is set, so a keyed plaintext must leave room for it
        // within MAX_MESSAGE_SIZE.
        val ciphertextSize = plaintext.size.toLong() + if (currentKey == null) 0 else ChaChaPoly.TAG_SIZE
        require(ciphertextSize <= MAX_MESSAGE_SIZE) { throw MessageTooLarge(ciphertextSize) }
        if (currentKey == null) return plaintext.copyOf()
        checkNonce()
        return ChaChaPoly.encrypt(currentKey, n, associatedData, plaintext).also { n++ }
    }

    @Throws(NoiseException::class)
    fun decryptWithAd(associatedData: ByteArray, ciphertext: ByteArray): ByteArray {
        require(ciphertext.size <= MAX_MESSAGE_SIZE) { throw MessageTooLarge(ciphertext.size.toLong()) }
        val currentKey = key ?: return ciphertext.copyOf()
        checkNonce()
        return ChaChaPoly.decrypt(currentKey, n, associatedData, ciphertext).also { n++ }
    }

    @Throws(NonceExhausted::class)
    private fun checkNonce() {
        // The maximum counter value is never used as a nonce, so the counter never wraps; once
        // reached, every later call throws.
        if (n == ULong.MAX_VALUE) throw NonceExhausted()
    }

    companion object {
        const val MAX_MESSAGE_SIZE = 65535
        const val MAX_PLAINTEXT_SIZE = 65519
    }
}
