/*
 * Holds one stored chunk digest, keyed by asset id and chunk index.
 */
package com.fenlefen.minedrop.store

data class Received_chunk(
    val asset_id: Long,
    val idx: Long,
    val digest: ByteArray
)
