/*
 * Serializable control message that aborts one transfer entry with a TransferFailure reason;
 * construction rejects blank or whitespace-only entry ids.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferFailure
import kotlinx.serialization.Serializable

@Serializable
data class TransferEntryAbort(
    @Serializable(with = WireStringSerializer::class) val entryId: String,
    val reason: TransferFailure,
) : TransferControl {
    init { require(entryId.isNotBlank()) { "empty aborted entry id" } }
}
