/*
 * Per-entry record within a job: path, kind, source, saved location, bytes, state, failure and
 * optional digest.
 */
package com.fenlefen.minedrop.store

data class Transfer_entry(
    val job_id: Long,
    val entry_id: String,
    val relative_path: String,
    val kind: String,
    val size: Long?,
    val source_token: String?,
    val source_version: String?,
    val saved_path: String?,
    val state: String,
    val bytes: Long,
    val failure: String?,
    val digest: ByteArray?,
)
