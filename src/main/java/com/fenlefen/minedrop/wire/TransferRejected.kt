/*
 * Serializable control message carrying a transfer binding and the reason it was rejected.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferRejection
import kotlinx.serialization.Serializable

@Serializable
public data class TransferRejected(
    val binding: TransferBinding,
    val reason: TransferRejection,
) : TransferControl
