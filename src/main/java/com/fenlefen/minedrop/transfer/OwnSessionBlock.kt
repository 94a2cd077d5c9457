package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TrustRevoked
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Runs [block] alongside watchers on [session]; a [TrustRevoked] closure fails the whole scope. */
internal class OwnSessionBlock<T>(
    private val block: suspend CoroutineScope.() -> T,
    private val session: SecureSession,
) {
    suspend operator fun invoke(): T = coroutineScope {
        // UNDISPATCHED runs closeOnExit up to its first suspension before block starts.
        val closer = launch(start = CoroutineStart.UNDISPATCHED) { closeOnExit(session) }
        val revoked = launch {
            val failure = session.awaitClosure()
            // Failing this child cancels block and makes the scope rethrow TrustRevoked.
            if (failure is TrustRevoked) throw failure
        }
        val result = try {
            block()
        } catch (t: Throwable) {
            revoked.cancel()
            closer.cancelAndJoin()
            throw t
        }
        // coroutineScope waits for all its children, so the watchers must stop before returning.
        revoked.cancel()
        closer.cancelAndJoin()
        result
    }
}
