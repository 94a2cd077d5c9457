package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * Control message that cancels the transfer named by [binding].
 */
@Serializable
data class TransferCancel(val binding: TransferBinding) : TransferControl
