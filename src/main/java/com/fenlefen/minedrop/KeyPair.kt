/*
 * Holds a public and private key of exactly KEY_SIZE bytes each, rejecting other sizes at
 * construction.
 */
package com.fenlefen.minedrop

class KeyPair(
    val publicKey: ByteArray,
    val privateKey: ByteArray,
) {
    init {
        require(publicKey.size == KEY_SIZE) {
            "publicKey must be $KEY_SIZE bytes, was ${publicKey.size}"
        }
        require(privateKey.size == KEY_SIZE) {
            "privateKey must be $KEY_SIZE bytes, was ${privateKey.size}"
        }
    }

    /**
     * Prints only the first four public key bytes in hex, so the private key never appears in logs
     * or strings.
     */
    override fun toString(): String =
        "KeyPair(pub=${publicKey.copyOfRange(0, FINGERPRINT_SIZE).toHexString()}...)"

    companion object {
        private const val FINGERPRINT_SIZE = 4
        const val KEY_SIZE = 32
    }
}
