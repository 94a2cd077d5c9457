package com.fenlefen.minedrop.android

import android.content.Intent
import android.util.Log
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.transfer.NoAvailableContent
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.ui.ContentChoice
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.SelectedDevice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

class AndroidTransferController : GeneralTransferActions {
    var onChooseContent: ((ContentChoice) -> Unit)? = null

    fun receiveShare(intent: Intent, receipt: String): Job = perform {
        // Holding the selection lock keeps a concurrent import from resetting state or appending
        // in between these steps.
        selection.withLock {
            qr.value = null
            mutable.update {
                it.copy(
                    selectedDevice = null,
                    loading = true,
                    status = null,
                    address = null
                )
            }
            try {
                val selected = shares.import(intent, receipt)
                appendShared(selected)
            } catch (error: CancellationException) {
                // Rethrown before the general Exception handler so coroutine cancellation is not
                // logged and reported as an unavailable share.
                throw error
            } catch (unavailable: NoAvailableContent) {
                mutable.update {
                    it.copy(
                        unavailable = it.unavailable + unavailable.unavailable,
                        status = app.getString(R.string.share_unavailable)
                    )
                }
            } catch (error: Exception) {
                Log.w("MineDropShare", "Shared content could not be imported", error)
                mutable.update {
                    it.copy(
                        status = app.getString(R.string.share_unavailable)
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so the loading flag never stays set.
                mutable.update { it.copy(loading = false) }
            }
        }
    }

    private suspend fun loadSharedDrafts() {
        val running = coordinators.value?.jobs?.value.orEmpty()
        val fresh = shares.pending(running).filterNot {
            it.manifest.transferId in sharedSelections
        }
        fresh.forEach(::appendShared)
    }

    private fun appendShared(selected: SelectedContent) {
        // The set's add returns false for a transfer ID that is already present, so a share seen
        // by both this import and the pending-draft scan is appended only once.
        if (!sharedSelections.add(selected.manifest.transferId)) return
        partialAllowed = false
        mutable.update {
            it.copy(
                selectedDevice = null,
                selections = it.selections + selected,
                unavailable = it.unavailable + selected.unavailable,
                notice = app.getString(R.string.share_ready)
            )
        }
    }

    override fun chooseContent(choice: ContentChoice) {
        onChooseContent?.invoke(choice)
    }

    override fun selectDevice(serviceId: String) {
        perform {
            // Throws NoSuchElementException when no discovered device has this serviceId.
            val device = discovery.state.value.devices.first { it.serviceId == serviceId }
            // The peer has to support protocol version 2
            if (2 !in device.advertisement.versions) throw DeviceUpdateRequired()
            mutable.update {
                it.copy(
                    selectedDevice = SelectedDevice(
                        device.advertisement.name,
                        ConnectionTarget.Nearby(serviceId)
                    )
                )
            }
        }
    }

    override fun connect(address: String) {
        perform {
            // When there is no coordinator, no connection is made, but the address and device are
            // still cleared.
            coordinators.first()?.connect(address)
            mutable.update { it.copy(address = null, selectedDevice = null) }
        }
    }
}
