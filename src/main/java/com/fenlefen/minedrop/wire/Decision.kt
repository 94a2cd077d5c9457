/*
 * Defines a serializable per-source verdict whose optional haveChunks array is compared and hashed
 * by content.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/** Per-source verdict, optionally carrying the chunks already held. */
@Serializable
class Decision(
    @Serializable(with = WireStringSerializer::class)
    val sourceKey: String,
    val kind: DecisionKind,
    val haveChunks: ByteArray? = null,
) {
    override fun equals(other: Any?) = other is Decision && sourceKey == other.sourceKey &&
        kind == other.kind && haveChunks.contentEquals(other.haveChunks)

    override fun hashCode(): Int {
        var r = sourceKey.hashCode()
        r = 31 * r + kind.hashCode()
        // A null haveChunks hashes as 0, and contentEquals treats two nulls as equal, so hashCode
        // stays consistent with equals.
        r = 31 * r + (haveChunks?.contentHashCode() ?: 0)
        return r
    }
}
