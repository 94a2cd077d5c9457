package com.fenlefen.minedrop.android

import android.content.SharedPreferences
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.InlineContentAccess
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidTransferController(
    private val discovery: DiscoveryService,
    private val preferences: SharedPreferences?,
    private val inline: InlineContentAccess,
    private val shares: AndroidShareDrafts,
) : GeneralTransferActions {
    /**
     * lifecycle serializes receiving and accept changes; selection serializes edits to the
     * selection list and shared drafts.
     */
    private val lifecycle = Mutex()
    private val selection = Mutex()
    private var advertisement: DeviceAdvertisement? = null
    private val sharedSelections = mutableSetOf<String>()
    private val mutable = MutableStateFlow(GeneralTransferState())
    val state: StateFlow<GeneralTransferState> = mutable
    private val coordinators = MutableStateFlow<DefaultTransferCoordinator?>(null)
    private var onRequestNetwork: (() -> Unit)? = null
    private var partialAllowed = false

    /**
     * Ninety characters of three UTF-8 bytes each make 270 bytes, so such a name fails despite
     * being under 100 characters.
     */
    companion object {
        // A name must be non-blank, at most 100 chars and 250 UTF-8 bytes, and free of control characters.
        fun validName(name: String): Boolean =
            !name.isBlank() && name.length <= 100 && name.encodeToByteArray().size <= 250 && name.none { it.isISOControl() }
    }

    override fun clearSelection() { perform { selection.withLock {
        // A copy is passed because the set is cleared on the next line.
        shares.discard(sharedSelections.toSet())
        sharedSelections.clear()
        partialAllowed = false
        mutable.update { it.copy(selections = emptyList(), unavailable = emptyList()) } } } }
    override fun continueAvailable() { partialAllowed = true; mutable.update { it.copy(selections = it.selections.map { entry -> SelectedContent(entry.manifest, entry.sources, partialAllowed = true) }, unavailable = emptyList()) } }
    override fun addText(value: String, link: Boolean) { perform { selection.withLock { mutable.update {
        val item = if (link) inline.link(value) else inline.text(value)
        it.copy(selections = it.selections + item)
    } } } }

    /**
     * When discovery lacks permission, the network request callback runs instead, and nothing
     * happens if none is set.
     */
    override fun refresh() { if (state.value.discovery.status == DiscoveryStatus.PERMISSION_DENIED) onRequestNetwork?.invoke() else start() }
    override fun receiving(enabled: Boolean) { perform { lifecycle.withLock {
        coordinators.value?.setReceivingEnabled(enabled)
        // With no preferences the setting lasts only for this instance.
        preferences?.edit()?.putBoolean("receiving", enabled)?.apply()
        mutable.update { it.copy(receiving = enabled) }
        // Nothing is published while no advertisement exists; an existing one is republished with
        // the new receiver flag.
        advertisement = advertisement?.copy(receiverOpen = enabled)
        advertisement?.let { discovery.update(it) }
    } } }
    override fun confirmIdentity(id: String, matches: Boolean) { perform { coordinators.value?.confirmIdentity(id, matches) } }
    override fun accept(id: String) { perform { lifecycle.withLock {
        val coordinator = coordinators.value
        if (coordinator != null) {
            val incoming = coordinator.incoming.value
            // Only the offer currently pending is accepted, and only when the job id derived from
            // its manifest and sender equals the given id; a stale or unknown id does nothing.
            if (incoming?.let { TransferJob.incoming(it.manifest, it.sender).id } == id) {
                withForeground(id) { coordinator.acceptIncoming(id) }
            }
        }
    } } }
}
