/*
 * Serializable control message pairing a transfer binding with each entry's state.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
public data class TransferReady(
    val binding: TransferBinding,
    val items: List<TransferEntryState>,
) : TransferControl
