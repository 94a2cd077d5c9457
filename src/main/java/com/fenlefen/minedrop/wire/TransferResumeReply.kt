/*
 * Answers a resume as a control message holding a TransferBinding; rejection defaults to null, so
 * input lacking it still decodes.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferRejection
import kotlinx.serialization.Serializable

@Serializable
data class TransferResumeReply(
    val binding: TransferBinding,
    val rejection: TransferRejection? = null,
) : TransferControl
