package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta

/** Lists exportable assets and opens readers for them. */
interface AssetSource {
    suspend fun list(): List<AssetMeta>

    /**
     * The returned reader is AutoCloseable, so callers can scope it with use.
     */
    suspend fun open(meta: AssetMeta): AssetReader
}
