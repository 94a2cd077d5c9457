package com.fenlefen.minedrop.noise

import com.fenlefen.minedrop.crypto.Blake2b

/**
 * Symmetric state of Noise §5.2 using BLAKE2b-512. It owns the chaining key `ck`, the running
 * handshake hash `h`, and the cipher state that is keyed as `mixKey` derives secrets.
 *
 * `h` starts as the protocol name zero-padded to 64 bytes, or its BLAKE2b-512 hash when longer,
 * and `ck` starts as a copy of `h`. `mixHash` updates only `h`; `ck` changes through `mixKey` and
 * `mixKeyAndHash`, and `split` derives the transport keys from the final `ck`.
 */
internal class SymmetricState(protocolName: String) {
    private val cipher = CipherState()

    private var chainingKey: ByteArray
    private var hash: ByteArray

    init {
        val protocolBytes = protocolName.encodeToByteArray()
        hash = if (protocolBytes.size <= Blake2b.HASH_SIZE) {
            // Pads with zero bytes; a name of exactly 64 bytes is used unchanged.
            protocolBytes.copyOf(Blake2b.HASH_SIZE)
        } else {
            Blake2b.hash512(protocolBytes)
        }

        // Separate copy so ck and h never share one array.
        chainingKey = hash.copyOf()
    }

    val hasKey: Boolean
        get() = cipher.hasKey

    /**
     * Copy so callers cannot alter the transcript.
     */
    val handshakeHash: ByteArray
        get() = hash.copyOf()

    /** Absorbs DH output with the BLAKE2b HKDF and initializes the handshake cipher state. */
    fun mixKey(inputKeyMaterial: ByteArray) {
        val derived = Blake2b.hkdf(chainingKey, inputKeyMaterial, 2)
        chainingKey = derived[0]
        // HKDF outputs are 64 bytes; the cipher key uses only the first 32.
        cipher.initializeKey(derived[1].copyOf(32))
    }

    /** Updates the handshake transcript; later encryption uses this value as AAD. */
    fun mixHash(message: ByteArray) {
        hash = Blake2b.hash512(hash + message)
    }

    /** Absorbs key material and transcript together. */
    fun mixKeyAndHash(inputKeyMaterial: ByteArray) {
        val derived = Blake2b.hkdf(chainingKey, inputKeyMaterial, 3)
        chainingKey = derived[0]
        mixHash(derived[1])
        cipher.initializeKey(derived[2].copyOf(32))
    }

    /** Encrypts with the current transcript as AAD, then mixes the ciphertext. */
    @Throws(MessageTooLarge::class, NonceExhausted::class)
    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        // h is read before the ciphertext is mixed; the peer must decrypt against this same value.
        val ciphertext = cipher.encryptWithAd(hash, plaintext)
        mixHash(ciphertext)
        return ciphertext
    }

    /** Decrypts and then absorbs the same ciphertext bytes encrypted by the peer. */
    @Throws(NoiseException::class)
    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val plaintext = cipher.decryptWithAd(hash, ciphertext)
        // Mixes the ciphertext, not the plaintext, so both sides absorb identical bytes.
        mixHash(ciphertext)
        return plaintext
    }

    /** Splits the final chaining key into directional transport CipherState objects. */
    fun split(): Pair<CipherState, CipherState> {
        // Empty input key material, as Noise split requires.
        val derived = Blake2b.hkdf(chainingKey, ByteArray(0), 2)
        val c1 = CipherState(derived[0].copyOf(32))
        val c2 = CipherState(derived[1].copyOf(32))
        return c1 to c2
    }
}
