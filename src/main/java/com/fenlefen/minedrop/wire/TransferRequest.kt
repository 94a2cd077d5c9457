/*
 * Carries a transfer's id, root ids and entries as a serializable control message, built from a
 * TransferManifest and turned back into one by toManifest.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferManifest
import kotlinx.serialization.Serializable

@Serializable
data class TransferRequest(
    @Serializable(with = WireStringSerializer::class) val transferId: String,
    val rootIds: List<@Serializable(with = WireStringSerializer::class) String>,
    val entries: List<TransferEntry>,
) : TransferControl {
    /**
     * toList gives the request its own list copies of the manifest's root ids and entries.
     */
    constructor(manifest: TransferManifest) : this(
        transferId = manifest.transferId,
        rootIds = manifest.rootIds.toList(),
        entries = manifest.entries.toList(),
    )

    init {
        // Builds a manifest from the fields on construction; the result is discarded.
        toManifest()
    }

    fun toManifest(): TransferManifest = TransferManifest(
        transferId = transferId,
        rootIds = rootIds,
        entries = entries,
    )
}
