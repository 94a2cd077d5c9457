/*
 * Serializable record of one transfer chunk's position, length and digest; the init block rejects
 * invalid values.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class TransferChunkCheckpoint(
    val index: Int,
    val size: Int,
    @Serializable(with = WireStringSerializer::class) val digest: String,
) {
    init {
        // The size accepts 1 through 8,388,608 inclusive, because the +1 offsets until's exclusive
        // end; the index stops below Int.MAX_VALUE.
        require(index in 0 until Int.MAX_VALUE && size in 1 until 8_388_608 + 1) { "invalid checkpoint range" }
        // Lowercase hex BLAKE2b-256 digest
        require(digest.length == 64 && digest.all { it in '0'..'9' || it in 'a'..'f' }) { "invalid checkpoint hash" }
    }
}
