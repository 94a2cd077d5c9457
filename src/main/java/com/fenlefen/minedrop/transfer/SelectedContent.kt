/*
 * Pairs a transfer manifest with one content source per non-folder entry plus any unavailable
 * items, and decides whether the selection may be sent.
 */
package com.fenlefen.minedrop.transfer

class SelectedContent(
    val manifest: TransferManifest,
    sources: Map<String, ContentReference>,
    unavailable: List<UnavailableContent> = emptyList(),
    val allowPartialSelection: Boolean = false,
) {
    val sources = sources.toMap()
    val unavailable = unavailable.toList()

    init {
        // Keys must equal exactly the non-folder entry ids, so any extra or missing source throws
        // at construction.
        require(this.sources.keys == manifest.entries.filterNot { it.kind == TransferContentKind.FOLDER }.map { it.id }.toSet()) {
            "content sources must match readable manifest entries"
        }
    }

    /**
     * Sendable when nothing is unavailable, or when partial selection was allowed.
     */
    val readyToSend: Boolean get() = unavailable.isEmpty() || allowPartialSelection
}
