/*
 * Forms the bridge between this package and the ionspin libsodium bindings. Its methods
 * reinterpret ByteArray as UByteArray and back with the standard as-views, which share storage
 * instead of copying. Library exceptions from X25519 and AEAD decryption are rethrown as
 * NoiseException, so callers deal with a single error type. Blake2b, ChaChaPoly, X25519 and
 * Blake2b256Stream call Sodium.ensureInit before they reach this object.
 */
package com.fenlefen.minedrop.crypto

import com.ionspin.kotlin.crypto.GeneralLibsodiumException
import com.ionspin.kotlin.crypto.aead.AeadCorrupedOrTamperedDataException
import com.ionspin.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.ionspin.kotlin.crypto.generichash.GenericHash
import com.ionspin.kotlin.crypto.generichash.GenericHashState
import com.ionspin.kotlin.crypto.keyexchange.KeyExchange
import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import com.ionspin.kotlin.crypto.util.LibsodiumRandom
import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.noise.NoiseException

internal object SodiumPlatform {
    fun initialize() = SodiumLibrary.initialize()
    fun initialized(): Boolean = SodiumLibrary.initialized()

    fun randomBytes(size: Int): ByteArray = LibsodiumRandom.buf(size).asByteArray()

    fun keyPair(): KeyPair {
        // Produces a fresh random X25519 pair from libsodium's key-exchange API.
        val pair = KeyExchange.keypair()
        return KeyPair(pair.publicKey.asByteArray(), pair.secretKey.asByteArray())
    }

    /**
     * Derives the public key by multiplying the curve's base point by the private scalar.
     */
    fun publicKey(privateKey: ByteArray): ByteArray =
        ScalarMultiplication.scalarMultiplicationBase(privateKey.asUByteArray()).asByteArray()

    @Throws(NoiseException::class)
    fun scalarMult(privateKey: ByteArray, publicKey: ByteArray): ByteArray = try {
        ScalarMultiplication.scalarMultiplication(privateKey.asUByteArray(), publicKey.asUByteArray()).asByteArray()
    } catch (exception: GeneralLibsodiumException) {
        // A GeneralLibsodiumException from scalar multiplication is reported as a bad public key.
        throw NoiseException("invalid X25519 public key", exception)
    }

    /**
     * The size is the digest length in bytes: Blake2b passes 64 or 32.
     */
    fun hash(message: ByteArray, size: Int): ByteArray =
        GenericHash.genericHash(message.asUByteArray(), size).asByteArray()

    /**
     * Fixed at a 32-byte digest, which is the size Blake2b256Stream produces.
     */
    fun createHashState(): GenericHashState = GenericHash.genericHashInit(32)

    fun updateHashState(state: GenericHashState, chunk: ByteArray) {
        GenericHash.genericHashUpdate(state, chunk.asUByteArray())
    }

    fun finishHashState(state: GenericHashState): ByteArray = GenericHash.genericHashFinal(state).asByteArray()

    fun releaseHashState(state: GenericHashState) = Unit

    /**
     * Returns the ciphertext followed by its 16-byte Poly1305 tag, which is the layout decrypt
     * expects.
     */
    fun encrypt(key: ByteArray, nonce: ByteArray, associatedData: ByteArray, plaintext: ByteArray): ByteArray =
        AuthenticatedEncryptionWithAssociatedData.chaCha20Poly1305IetfEncrypt(
            plaintext.asUByteArray(),
            associatedData.asUByteArray(),
            nonce.asUByteArray(),
            key.asUByteArray()
        ).asByteArray()

    @Throws(NoiseException::class)
    fun decrypt(key: ByteArray, nonce: ByteArray, associatedData: ByteArray, ciphertext: ByteArray): ByteArray = try {
        AuthenticatedEncryptionWithAssociatedData.chaCha20Poly1305IetfDecrypt(
            ciphertext.asUByteArray(),
            associatedData.asUByteArray(),
            nonce.asUByteArray(),
            key.asUByteArray()
        ).asByteArray()
    } catch (exception: AeadCorrupedOrTamperedDataException) {
        // A tag mismatch, whether from a wrong key, nonce or associated data or from altered
        // bytes, becomes NoiseException.
        throw NoiseException("ChaChaPoly authentication failed", exception)
    }
}
