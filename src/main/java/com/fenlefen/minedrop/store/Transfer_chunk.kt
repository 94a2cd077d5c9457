/*
 * Holds one chunk's size and digest for an entry within a transfer job.
 */
package com.fenlefen.minedrop.store

data class Transfer_chunk(
    val job_id: Long,
    val entry_id: String,
    val idx: Long,
    val size: Long,
    val digest: ByteArray
)
