/*
 * Reacts to each job-list emission by asking the controller to refresh details from the
 * coordinator, without reading the emitted list itself.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.TransferJob
import kotlinx.coroutines.flow.FlowCollector

internal class JobsCollector(
    private val controller: AndroidTransferController,
    private val coordinator: DefaultTransferCoordinator,
) : FlowCollector<List<TransferJob>> {
    override suspend fun emit(value: List<TransferJob>) {
        controller.refreshDetails(coordinator)
    }
}
