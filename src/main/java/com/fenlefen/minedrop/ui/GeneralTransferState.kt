package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.UnavailableContent

data class GeneralTransferState(
    val name: String = "MineDrop",
    val destination: String = "",
    val destinationLabel: String? = null,
    val destinationEditable: Boolean = true,
    val legacyPairingOnly: Boolean = false,
    val ready: Boolean = false,
    val receiving: Boolean = true,
    val discovery: DiscoveryState = DiscoveryState(DiscoveryStatus.STOPPED),
    val selectedDevice: SelectedDevice? = null,
    val selections: List<SelectedContent> = emptyList(),
    val unavailable: List<UnavailableContent> = emptyList(),
    val selectionBusy: Boolean = false,
    val jobs: List<GeneralJob> = emptyList(),
    val legacyHistory: List<LegacyHistory> = emptyList(),
    val peers: List<TrustedDevice> = emptyList(),
    val identity: IdentityPrompt? = null,
    val incoming: ReceivePrompt? = null,
    val error: String? = null,
    val notice: String? = null,
    val savingToGallery: Boolean = false,
    val legacyReceiving: Boolean = false,
    val connectionAddress: String? = null,
    val textPreview: TextPreview? = null,
) {
    val itemCount: Int get() = selections.sumOf { it.manifest.entries.size }

    // Sum that saturates at Long.MAX_VALUE instead of overflowing
    val knownBytes: Long get() = selections.fold(0L) { total, selection ->
        val selectionBytes = selection.manifest.knownBytes
        // Subtracting before adding keeps the sum from overflowing. With total at Long.MAX_VALUE -
        // 5 and selectionBytes 10, minOf yields 5 and the result is exactly Long.MAX_VALUE.
        minOf(Long.MAX_VALUE - total, selectionBytes) + total
    }

    /**
     * Null as soon as any manifest lacks a total. With no selections, all() is true, so this is 0.
     */
    val totalBytes: Long? get() = if (selections.all { it.manifest.totalBytes != null }) knownBytes else null

    val canSend: Boolean get() {
        val target = selectedDevice?.target ?: return false
        val usable = when (target) {
            is ConnectionTarget.Nearby -> discovery.devices.any {
                // A nearby target counts only while it is still discovered, accepting transfers,
                // and advertising version 2.
                it.serviceId == target.serviceId &&
                    it.advertisement.acceptingTransfers &&
                    it.advertisement.versions.contains(2)
            }
            is ConnectionTarget.Direct -> true
            is ConnectionTarget.LegacyQr -> false
        }
        // Sending is blocked while a selection is being processed or any picked content is
        // unavailable.
        return ready && usable && !selectionBusy && selections.isNotEmpty() && unavailable.isEmpty()
    }

    val active: List<GeneralJob> get() = jobs.filterNot { it.job.terminal }

    /**
     * Paused jobs do not count as running work, but legacy receiving always does.
     */
    val hasRunningWork: Boolean get() = legacyReceiving || active.any { it.job.state != TransferJobState.PAUSED }
}
