/*
 * Wires four coordinator flows to their collectors, each collected in its own child coroutine so
 * that one collection does not block the others.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class TransferWatchers(
    private val controller: AndroidTransferController,
    private val coordinator: DefaultTransferCoordinator,
) {
    /**
     * coroutineScope suspends until all four collections finish, and cancelling the caller cancels
     * all of them.
     */
    suspend fun watch(): Unit = coroutineScope {
        launch { coordinator.jobs.collect(JobsCollector(controller, coordinator)) }

        launch { coordinator.verification.collect(VerificationCollector(controller)) }

        launch { coordinator.incoming.collect(IncomingCollector(controller)) }

        launch { coordinator.unavailableContent.collect(UnavailableContentCollector(controller)) }
    }
}
