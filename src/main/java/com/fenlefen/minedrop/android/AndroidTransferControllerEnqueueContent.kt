package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.ui.SelectedDevice

/** Queues the selected content for the selected device on the current coordinator. */
internal suspend fun AndroidTransferController.enqueueContent(content: SelectedContent, selected: SelectedDevice) {
    // Throws IllegalStateException when no coordinators are present, and nothing is queued.
    checkNotNull(coordinators.value).enqueue(content, selected.target, selected.name)
}
