/*
 * Immutable record of a saved transfer draft, holding its manifest bytes and digest.
 */
package com.fenlefen.minedrop.store

/**
 * The generated equals and hashCode compare manifest by array reference, not by content.
 */
data class Transfer_draft(
    val transfer_id: String,
    val target: String,
    val remote_name: String,
    val manifest: ByteArray,
    val manifest_digest: String,
    val state: String,
    val pause_reason: String?,
    val failure: String?,
    val created_at: Long,
    val updated_at: Long,
)
