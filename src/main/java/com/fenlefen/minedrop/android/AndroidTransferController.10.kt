package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.session.Listener
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class AndroidTransferController(
    private val discovery: DiscoveryService,
) : GeneralTransferActions {
    private val mutable = MutableStateFlow(GeneralTransferState())
    private val foreground = MutableStateFlow<ForegroundTransfer?>(null)
    private val foregroundJobs = mutableSetOf<String>()
    private val foregroundPending = mutableSetOf<String>()
    private val coordinators = MutableStateFlow<DefaultTransferCoordinator?>(null)

    private var listener: Listener? = null
    private var listenerJob: Job? = null
    private var advertisement: DeviceAdvertisement? = null
    private var store: Store? = null
    private var networkGrace: Job? = null

    // Shutdown runs as nested finally blocks: stop discovery, close the listener, cancel its job,
    // close the coordinator and publish its jobs, then release the store. A failure in a later
    // step replaces an earlier one.
    private suspend fun stopUnlocked() {
        // Copy the live instances into locals before clearing the fields, so teardown below still
        // reaches them while the fields already read as stopped.
        val activeListener = listener
        val activeListenerJob = listenerJob
        val activeCoordinator = coordinators.value
        val opened = store
        listener = null
        listenerJob = null
        coordinators.value = null
        advertisement = null
        foreground.value = null
        foregroundJobs.clear()
        foregroundPending.clear()
        networkGrace?.cancel()
        networkGrace = null
        // Published state resets before any teardown step, so it shows not listening even if a
        // later close throws.
        mutable.update {
            it.copy(
                listening = false,
                advertisedName = null,
                listenerAddress = null,
                message = null,
            )
        }
        try {
            try {
                try {
                    discovery.stop()
                } finally {
                    activeListener?.close()
                }
            } finally {
                activeListenerJob?.cancelAndJoin()
            }
        } finally {
            try {
                activeCoordinator?.close()
                // Runs after the coordinator closes, so the job list read here is the one written
                // to the store.
                if (opened != null && activeCoordinator != null) {
                    publishDetails(opened, activeCoordinator.jobs.value)
                }
            } finally {
                store = null
                // Store close can block, so it runs on the IO dispatcher.
                withContext(Dispatchers.IO) { opened?.close() }
            }
        }
    }
}
