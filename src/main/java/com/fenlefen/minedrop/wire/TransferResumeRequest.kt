package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * Asks the sender to resume a transfer.
 *
 * Carries the TransferBinding only and no further fields.
 */
@Serializable
data class TransferResumeRequest(
    val binding: TransferBinding,
) : TransferControl
