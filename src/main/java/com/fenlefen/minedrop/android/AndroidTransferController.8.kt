package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AndroidTransferController : GeneralTransferActions {
    private val mutable = MutableStateFlow(GeneralTransferState())
    val state: StateFlow<GeneralTransferState> = mutable
    private val lifecycle = Mutex()
    private val coordinators = MutableStateFlow<DefaultTransferCoordinator?>(null)
    private var store: Store? = null
    private var onOpenReceived: (() -> Unit)? = null

    override fun reject(id: String) {
        // Does nothing while no coordinator is set. The same holds for pause and cancel.
        perform { coordinators.value?.reject(id) }
    }
    override fun pause(id: String) {
        perform { coordinators.value?.pause(id) }
    }
    override fun resume(id: String) {
        perform {
            val coordinator = coordinators.value ?: return@perform
            // Only resume when a job with this id is currently paused.
            if (coordinator.jobs.value.any { item -> item.id == id && item.state == TransferJobState.PAUSED }) {
                withForeground(id) { coordinator.resume(id) }
            }
        }
    }
    override fun cancel(id: String) {
        perform { coordinators.value?.cancel(id) }
    }
    override fun forget(identity: DeviceIdentity) {
        perform {
            // Holding lifecycle keeps store from changing while the device is forgotten. Nothing
            // happens when no store is open.
            lifecycle.withLock {
                val opened = store ?: return@withLock
                withContext(Dispatchers.IO) { opened.forgetDevice(identity) }
                // Falls back to an empty job list when no coordinator exists.
                publishDetails(opened, coordinators.value?.jobs?.value ?: emptyList())
            }
        }
    }
    override fun saveName(name: String) {
        perform {
            // Persists only when mutate returns true.
            if (mutate { trusted(name) }) persistMutable()
        }
    }
    /**
     * Only sets a fixed destination message and opens no chooser.
     */
    override fun chooseDestination() = mutable.update { current ->
        current.copy(
            destination = "Alınan dosyalar, Dosyalar uygulamasındaki MineDrop alanında saklanır.",
        )
    }
    override fun openDestination() {
        // Does nothing until a callback has been set.
        onOpenReceived?.invoke()
    }

    /**
     * Throws NoSuchElementException when the job, result or manifest entry is missing, and
     * IllegalArgumentException unless the job is a receive and that entry's result is VERIFIED.
     * Everything is read from the current state snapshot.
     */
    internal suspend fun receivedItem(jobId: String, entryId: String): Pair<TransferEntry, Path> {
        val item = state.value.jobs.first { value -> value.job.id == jobId }
        require(item.job.direction == TransferDirection.RECEIVE)
        val result = item.job.results.first { value -> value.entryId == entryId }
        require(result.status == TransferItemStatus.VERIFIED)
        // The file lookup runs on the IO dispatcher.
        val file = withContext(Dispatchers.IO) { receivedFile(item, result) }
        return item.job.manifest.entries.first { entry -> entry.id == entryId } to file
    }

}
