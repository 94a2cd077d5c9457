/*
 * Declares per-asset-id storage for received data: writing and reading indexed chunks, finalizing
 * with metadata, size and digest into a FinalizeResult, deleting partial or final files, and
 * checking paths and space.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta

interface AssetSink {
    fun exists(relPath: String): Boolean

    fun writeChunk(assetId: Long, index: Int, data: ByteArray)

    fun readChunk(assetId: Long, index: Int, size: Int): ByteArray

    fun finalize(
        assetId: Long,
        peerName: String,
        meta: AssetMeta,
        totalSize: Long,
        digest: ByteArray,
    ): FinalizeResult

    fun deletePartial(assetId: Long)

    /** Deletes a finalized file by its relative path. */
    fun deleteFinal(relPath: String)

    fun usableSpace(): Long
}
