package com.fenlefen.minedrop.transfer

/** Platform content access: selects content to send and exports received entries. */
public interface PlatformContentAccess : ContentReader {
    /** Selects content of the given kind for a transfer. */
    public suspend fun select(kind: TransferContentKind, transferId: String): SelectedContent

    /** Exports a received entry from its saved path. */
    public suspend fun export(entry: TransferEntry, savedPath: String): String
}
