/*
 * Wraps a device's static public key, copying the bytes on the way in and out so callers cannot
 * change it, and compares identities by key content.
 */
package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.KeyPair

class DeviceIdentity(staticPublic: ByteArray) {
    private val key = staticPublic.copyOf()

    init {
        require(key.size == KeyPair.KEY_SIZE) { "device identity must be 32 bytes" }
    }

    val staticPublic: ByteArray
        get() = key.copyOf()

    override fun equals(other: Any?): Boolean = other is DeviceIdentity && key.contentEquals(other.key)
    override fun hashCode(): Int = key.contentHashCode()

    /**
     * Only the first four bytes appear, written in hex.
     */
    @OptIn(ExperimentalStdlibApi::class)
    override fun toString(): String = "DeviceIdentity(${key.copyOfRange(0, 4).toHexString()}...)"
}
