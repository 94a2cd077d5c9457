package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * Ответ на сопряжение: статический ключ и имя принимающей стороны.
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
