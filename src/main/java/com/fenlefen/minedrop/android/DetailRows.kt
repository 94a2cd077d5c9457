/*
 * Builds the rows the detail screens show from one opened store: each transfer job with a display
 * name and destination folder, and each stored peer as a trusted device.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.ui.GeneralJob
import com.fenlefen.minedrop.ui.TrustedDevice

internal fun detailRows(
    jobs: List<TransferJob>,
    opened: Store,
): Pair<List<GeneralJob>, List<TrustedDevice>> =
    jobs.map { job ->
        val stored = job.peer?.let { opened.transfers.find(it, job.direction, job.transferId) }
        // Name falls back from the stored remote name to the draft name, then to "Cihaz".
        val name = stored?.remote_name ?: opened.transfers.draftName(job.transferId) ?: "Cihaz"
        // With no peer, or no stored row for the job, the destination is null.
        GeneralJob(job, name, stored?.destination_root)
    } to
        opened.peers().map {
            TrustedDevice(DeviceIdentity(it.static_public), it.name)
        }
