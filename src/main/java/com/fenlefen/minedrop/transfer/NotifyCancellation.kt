package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tells the linked peer that the offered transfer was cancelled, under a deadline whose expiry
 * closes the [SecureSession] so a send that never completes cannot block forever.
 *
 * The session is closed afterwards in every case.
 */
internal class NotifyCancellation(
    private val session: SecureSession,
    private val manifest: TransferManifest,
    private val coordinator: DefaultTransferCoordinator,
) {
    suspend operator fun invoke() {
        coroutineScope {
            // Runs alongside the send; if the send is still suspended after 500 ms, closing the
            // session ends it.
            val deadline = launch {
                delay(500L)
                session.close()
            }
            try {
                session.send(TransferCancel(TransferBinding.of(manifest)))
            } catch (failure: TransportException) {
                // A transport failure is reported through the coordinator's error state; any
                // other failure propagates after the cleanup below.
                coordinator.error.value = failure
            } finally {
                session.close()
                // coroutineScope waits for its children, so without this cancel every call would
                // last the full 500 ms.
                deadline.cancelAndJoin()
            }
        }
    }
}
