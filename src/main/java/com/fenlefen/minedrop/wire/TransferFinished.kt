/*
 * Serializable control message carrying a binding plus the per-item results of a finished
 * transfer.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferItemResult
import kotlinx.serialization.Serializable

@Serializable
data class TransferFinished(val binding: TransferBinding, val items: List<TransferItemResult>) :
    TransferControl
