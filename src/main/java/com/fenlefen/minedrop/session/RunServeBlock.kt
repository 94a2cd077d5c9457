package com.fenlefen.minedrop.session

import kotlinx.coroutines.CoroutineScope

internal class RunServeBlock(
    private val socket: TcpSocket,
    private val listener: Listener,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The socket passes to the listener's serve loop until it returns.
        listener.serve(socket)
    }
}
