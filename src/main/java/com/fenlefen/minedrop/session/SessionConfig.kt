package com.fenlefen.minedrop.session

import kotlin.time.Clock

// Session timing limits in milliseconds. `handshakeMs` and `idleMs` are validated
// as TCP timeouts; `clock` supplies the current wall-clock time in epoch milliseconds.
class SessionConfig(
    val handshakeMs: Long = 10_000,
    val idleMs: Long = 30_000,
    val keepAliveMs: Long = 10_000,
    val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Either timeout outside 1..Int.MAX_VALUE ms throws TransportException at construction.
    init {
        checkTimeout(handshakeMs)
        checkTimeout(idleMs)
    }
}
