/*
 * Turns each incoming-transfer emission into a receive prompt in the controller's state, or clears
 * the prompt when the emission is null.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.IncomingTransfer
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.ui.ReceivePrompt
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class IncomingCollector(
    private val controller: AndroidTransferController,
) : FlowCollector<IncomingTransfer?> {
    override suspend fun emit(value: IncomingTransfer?) {
        controller.mutable.update { state ->
            state.copy(
                incoming = value?.let {
                    ReceivePrompt(
                        jobId = TransferJob.incoming(it.manifest, it.sender).id,
                        name = it.senderName,
                        items = it.manifest.entries.size,
                        bytes = it.manifest.totalBytes,
                        destination = "Dosyalar · MineDrop · Alınanlar",
                        names = it.manifest.entries.map { entry -> entry.relativePath },
                    )
                },
            )
        }
    }
}
