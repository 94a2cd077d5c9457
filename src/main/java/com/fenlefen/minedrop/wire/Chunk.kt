/*
 * Defines a serializable message for one indexed slice of a source, with equality and hashing
 * based on the contents of its byte arrays.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/** One indexed slice of a source, together with its digest. */
@Serializable
class Chunk(
    @Serializable(with = WireStringSerializer::class)
    val sourceKey: String,
    val index: Int,
    val data: ByteArray,
    val digest: ByteArray,
) : Msg {
    /**
     * Plain == on ByteArray compares references, so contentEquals lets separately decoded chunks
     * with the same bytes compare equal.
     */
    override fun equals(other: Any?) = other is Chunk && sourceKey == other.sourceKey &&
        index == other.index && data.contentEquals(other.data) && digest.contentEquals(other.digest)

    override fun hashCode(): Int {
        var r = sourceKey.hashCode()
        r = 31 * r + index
        r = 31 * r + data.contentHashCode()
        r = 31 * r + digest.contentHashCode()
        return r
    }
}
