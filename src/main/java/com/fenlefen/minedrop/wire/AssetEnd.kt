/*
 * Serializable message carrying a source key, total size, chunk count and digest bytes, compared
 * and hashed by digest contents.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
class AssetEnd(
    @Serializable(WireStringSerializer::class) val sourceKey: String,
    val totalSize: Long,
    val chunkCount: Int,
    val digest: ByteArray,
) : Msg {
    // Compares the digest by content rather than by array identity.
    override fun equals(other: Any?): Boolean =
        other is AssetEnd && sourceKey == other.sourceKey &&
            totalSize == other.totalSize && chunkCount == other.chunkCount &&
            digest.contentEquals(other.digest)

    /**
     * Uses the digest's content hash, so instances equal under equals also hash alike.
     */
    override fun hashCode(): Int =
        ((sourceKey.hashCode() * 31 + totalSize.hashCode()) * 31 + chunkCount) * 31 + digest.contentHashCode()
}
