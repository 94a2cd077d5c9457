package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * The receiver accepted the transfer bound to [binding].
 */
@Serializable
data class TransferAccepted(val binding: TransferBinding) : TransferControl
