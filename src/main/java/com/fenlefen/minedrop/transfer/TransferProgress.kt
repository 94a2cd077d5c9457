/*
 * Immutable progress snapshot; construction rejects negative counts and a blank current entry id.
 */
package com.fenlefen.minedrop.transfer

public data class TransferProgress(
    public val bytes: Long = 0,
    public val processedItems: Int = 0,
    public val currentEntryId: String? = null,
) {
    init {
        require(bytes >= 0 && processedItems >= 0) { "negative transfer progress" }
        // Null means no current entry, but an empty or whitespace-only id throws.
        require(currentEntryId == null || currentEntryId.isNotBlank()) { "current entry id is empty" }
    }
}
