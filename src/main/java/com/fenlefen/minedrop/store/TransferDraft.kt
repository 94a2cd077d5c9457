/*
 * Bundles a transfer job with its selected content, connection target and display name as one
 * value.
 */
package com.fenlefen.minedrop.store

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferJob

data class TransferDraft(
    val job: TransferJob,
    val content: SelectedContent,
    val target: ConnectionTarget,
    val name: String
)
