/*
 * Collects transfer entries, their content references and unavailable items, then packages them as
 * a SelectedContent. Items must be added parent-first, since add looks each parent up among the
 * entries it already holds; include replays another SelectedContent's tree through add, so its
 * paths and ids are recomputed here. build takes as roots the entries whose path has no slash.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.crypto.Sodium

class ContentManifestBuilder(val transferId: String = newTransferId()) {
    private val entries = mutableListOf<TransferEntry>()
    private val references = mutableMapOf<String, ContentReference>()
    private val unavailable = mutableListOf<UnavailableContent>()

    fun add(
        name: String,
        kind: TransferContentKind,
        size: Long?,
        reference: ContentReference? = null,
        parentId: String? = null,
        mediaType: String? = null,
    ): TransferEntry {
        // Folders take no reference; every other kind needs one.
        require((kind == TransferContentKind.FOLDER) == (reference == null)) { "readable entries need a source" }
        val parent = parentId?.let { id -> entries.firstOrNull { it.id == id } ?: error("unknown parent entry") }
        require(parent == null || parent.kind == TransferContentKind.FOLDER) { "entry parent must be a folder" }
        val directory = parent?.relativePath?.plus("/") ?: ""
        val requestedName = SafeName.file(name)
        var path = directory + requestedName
        var suffix = 1
        // A clashing path under the same folder is retried with SafeName.withSuffix and suffix 1,
        // 2, and so on until it is free.
        while (entries.any { it.relativePath == path }) path = directory + SafeName.withSuffix(requestedName, suffix++)
        // Ids are e plus the entry count before adding, so the fourth is e3; a versioned reference
        // appends a dash and the hex of the first 16 bytes of its BLAKE2b-256 hash.
        val idSuffix = reference?.version?.let {
            "-" + Blake2b.hash256(it.encodeToByteArray()).copyOfRange(0, 16).toHexString()
        }.orEmpty()
        val entry = TransferEntry("e${entries.size}$idSuffix", path, kind, size, mediaType)
        entries += entry
        reference?.let { references[entry.id] = it }
        return entry
    }

    fun unavailable(name: String, reason: ContentAccessFailure) {
        unavailable += UnavailableContent(name, reason)
    }

    fun include(content: SelectedContent) {
        val entries = content.manifest.entries.associateBy { it.id }
        val copied = mutableMapOf<String, String>()
        // Depth-first walk from the roots; children are pushed in reverse so they pop in manifest
        // order.
        val pending = ArrayDeque(content.manifest.rootIds.map { entries.getValue(it) })
        while (pending.isNotEmpty()) {
            val entry = pending.removeFirst()
            // copied maps each source path to its new id, which may differ after renaming; a path
            // without a slash yields no parent.
            val parentPath = entry.relativePath.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }
            val copy = add(
                name = entry.relativePath.substringAfterLast('/'),
                kind = entry.kind,
                size = entry.size,
                reference = content.sources[entry.id],
                parentId = parentPath?.let(copied::getValue),
                mediaType = entry.mediaType,
            )
            copied[entry.relativePath] = copy.id
            if (entry.kind == TransferContentKind.FOLDER) {
                val children = content.manifest.entries.filter {
                    it.relativePath.substringBeforeLast('/', "") == entry.relativePath
                }
                for (child in children.asReversed()) pending.addFirst(child)
            }
        }
        unavailable += content.unavailable
    }

    fun build(allowPartialSelection: Boolean = false): SelectedContent {
        if (entries.isEmpty() && unavailable.isNotEmpty()) throw NoAvailableContent(unavailable.toList())
        val manifest = TransferManifest(transferId, entries.filter { '/' !in it.relativePath }.map { it.id }, entries)
        return SelectedContent(manifest, references, unavailable, allowPartialSelection)
    }
}

fun newTransferId(): String = Sodium.randomBytes(16).toHexString()
