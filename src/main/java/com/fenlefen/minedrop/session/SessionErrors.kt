package com.fenlefen.minedrop.session

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

// Runs block() within the handshake budget. A timeout or unexpected failure becomes a
// TransportException; cancellation and transport errors pass through unchanged.
internal suspend fun <T> withHandshakeTimeout(config: SessionConfig, block: suspend () -> T): T {
    return try {
        withTimeout(config.handshakeMs) { block() }
    } catch (e: TimeoutCancellationException) {
        throw TransportException("handshake timed out", e)
    } catch (e: CancellationException) {
        throw e
    } catch (e: TransportException) {
        throw e
    } catch (e: Exception) {
        throw TransportException("handshake failed", e)
    }
}
