package com.fenlefen.minedrop.crypto

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.noise.NoiseException

/**
 * Generates X25519 key pairs and computes Diffie-Hellman secrets. Before any call into
 * SodiumPlatform it checks that each key is KeyPair.KEY_SIZE bytes and that libsodium is ready.
 */
object X25519 {
    fun keyPair(): KeyPair {
        Sodium.ensureInit()
        return SodiumPlatform.keyPair()
    }

    @Throws(NoiseException::class)
    internal fun keyPair(privateKey: ByteArray): KeyPair {
        privateKey.checkKey()
        Sodium.ensureInit()
        // The public half is derived from the private key. The pair stores a copy of the private
        // key, so later changes to the caller's array do not alter it.
        return KeyPair(SodiumPlatform.publicKey(privateKey), privateKey.copyOf())
    }

    @Throws(NoiseException::class)
    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        privateKey.checkKey()
        publicKey.checkKey()
        Sodium.ensureInit()
        val shared = SodiumPlatform.scalarMult(privateKey, publicKey)
        // An all-zero shared secret means a low-order public key.
        if (shared.fold(0) { bits, value -> bits or value.toInt() } == 0) {
            throw NoiseException("invalid X25519 shared secret")
        }
        return shared
    }

    @Throws(NoiseException::class)
    private fun ByteArray.checkKey() {
        if (size != KeyPair.KEY_SIZE) throw NoiseException("X25519 key must be ${KeyPair.KEY_SIZE} bytes")
    }
}
