package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * Pairing reply: the static key and name of the accepting side.
 */
@Serializable
class PairAccept(
    val staticKey: ByteArray,
    @Serializable(with = WireStringSerializer::class) val name: String,
) : Msg {
    /**
     * Compares key bytes by content, because ByteArray equality only checks reference identity.
     */
    override fun equals(other: Any?): Boolean =
        other is PairAccept && staticKey.contentEquals(other.staticKey) && name == other.name

    override fun hashCode(): Int = staticKey.contentHashCode() * 31 + name.hashCode()
}
