/*
 * Builds a transfer manifest from defensive copies of the root ids and entries. The constructor
 * rejects blank ids, empty lists, duplicates and a broken folder tree, then sums entry sizes.
 * totalBytes equals knownBytes only when every entry has a size; otherwise it is null.
 */
package com.fenlefen.minedrop.transfer

class TransferManifest(
    val transferId: String,
    rootIds: List<String>,
    entries: List<TransferEntry>,
) {
    val rootIds: List<String> = rootIds.toList()
    val entries: List<TransferEntry> = entries.toList()
    val knownBytes: Long
    val totalBytes: Long?

    init {
        require(transferId.isNotBlank()) { "transfer id is empty" }
        require(this.rootIds.isNotEmpty() && this.entries.isNotEmpty()) { "empty transfer manifest" }
        val idsByEntry = this.entries.associateBy { it.id }
        val pathsByEntry = this.entries.associateBy { it.relativePath }
        require(idsByEntry.size == this.entries.size) { "duplicate entry id" }
        require(pathsByEntry.size == this.entries.size) { "duplicate entry path" }
        require(this.rootIds.distinct().size == this.rootIds.size) { "duplicate root id" }
        require(this.rootIds.all(idsByEntry::containsKey)) { "unknown root id" }
        // Top-level entries have no '/' in relativePath. Their ids must equal the roots; for paths
        // a, a/b and c, the roots must be the ids of a and c.
        val topLevel = this.entries.filter { '/' !in it.relativePath }.map { it.id }.toSet()
        require(topLevel == this.rootIds.toSet()) { "roots must match top-level entries" }
        for (entry in this.entries.filter { '/' in it.relativePath }) {
            // The parent path is everything before the last '/'; for a/b/c that is a/b, which must
            // exist and be a FOLDER.
            val parent = pathsByEntry[entry.relativePath.substringBeforeLast('/')]
            require(parent?.kind == TransferContentKind.FOLDER) { "entry parent must be a folder" }
        }
        var known = 0L
        for (entry in this.entries) {
            val bytes = entry.size ?: 0L
            // Checks before adding, so the sum cannot overflow Long; unknown sizes count as 0.
            require(bytes <= Long.MAX_VALUE - known) { "manifest size overflow" }
            known += bytes
        }
        knownBytes = known
        totalBytes = if (this.entries.all { it.size != null }) knownBytes else null
    }

    companion object {
        const val PROTOCOL_VERSION = 2
        const val CONSENT_TIMEOUT_MS = 60_000L
    }
}

/** A copy of the manifest, so a holder never shares the caller's instance. */
internal fun TransferManifest.snapshot(): TransferManifest = TransferManifest(transferId, rootIds, entries)
