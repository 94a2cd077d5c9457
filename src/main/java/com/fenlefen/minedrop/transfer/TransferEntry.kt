/*
 * Holds one entry of a transfer as a serializable value whose init checks reject bad input, so any
 * constructed or decoded entry has a non-blank id and a clean relative path.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.WireStringSerializer
import kotlinx.serialization.Serializable

/** One file or folder of a transfer. Paths are relative and validated on construction. */
@Serializable
data class TransferEntry(
    @Serializable(WireStringSerializer::class) val id: String,
    @Serializable(WireStringSerializer::class) val relativePath: String,
    val kind: TransferContentKind,
    val size: Long?,
    @Serializable(WireStringSerializer::class) val mediaType: String? = null,
) {
    init {
        require(id.isNotBlank()) { "entry id is empty" }
        // Splitting on '/' rejects empty segments, so a leading, trailing or doubled slash fails,
        // as do "." and ".." segments.
        require(
            relativePath.isNotEmpty() &&
                !relativePath.contains('\\') &&
                relativePath.all { it >= ' ' } &&
                relativePath.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
        ) { "invalid relative path" }
        require(!(relativePath.length >= 2 && relativePath[0].isLetter() && relativePath[1] == ':')) {
            "drive-relative path is not allowed"
        }
        require(size == null || size >= 0L) { "negative entry size" }
        // Folders must state size 0, so a null size fails too.
        require(kind != TransferContentKind.FOLDER || size == 0L) {
            "folder size must be zero"
        }
        require(mediaType == null || mediaType.isNotBlank()) { "media type is empty" }
    }
}
