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

/** The trust that a session or grant rested on was revoked, or the store was closed. */
class TrustRevoked : TransportException("device trust was revoked")

/** The TCP peer closed the connection after [bytesRead] bytes of a read. */
class EndOfStream(val bytesRead: Int) : TransportException("TCP peer closed after $bytesRead bytes")

/** The remote device does not speak protocol v2 and must be updated. */
class DeviceUpdateRequired : TransportException("remote device must be updated")

/** The device behind an address or advertisement holds another identity than expected. */
class DeviceIdentityChanged : TransportException("device identity changed")

/** No endpoint of the device could be reached. */
class DeviceUnavailable : TransportException("device is not available")
