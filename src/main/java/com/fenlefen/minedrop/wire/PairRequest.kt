package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * Pairing request: the static key and name of the requesting side.
 */
@Serializable
class PairRequest(
    val staticKey: ByteArray,
    @Serializable(with = WireStringSerializer::class) val name: String,
) : Msg {
    /**
     * Key bytes are compared by content, since ByteArray's own equals only checks identity.
     */
    override fun equals(other: Any?): Boolean =
        other is PairRequest && staticKey.contentEquals(other.staticKey) && name == other.name

    /**
     * Hashes key content, keeping it consistent with equals.
     */
    override fun hashCode(): Int = staticKey.contentHashCode() * 31 + name.hashCode()
}
