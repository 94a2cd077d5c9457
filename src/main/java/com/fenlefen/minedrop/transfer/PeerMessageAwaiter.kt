package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.Msg
import kotlinx.coroutines.CoroutineScope

/** Receives the peer's next message, capturing any failure in the [Result]. */
internal class PeerMessageAwaiter(private val session: SecureSession) {
    /**
     * runCatching also captures CancellationException, so cancellation arrives as a failed Result.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<Msg> =
        runCatching { session.receive() }
}
