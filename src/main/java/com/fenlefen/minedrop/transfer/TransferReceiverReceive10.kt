package com.fenlefen.minedrop.transfer

private suspend fun cleanupReceiveFailure(
    failure: Throwable,
    sink: TransferSink,
) {
    val cancelled = failure is TransferCancelled
    try {
        // A TransferCancelled failure cancels the sink; every other failure only pauses it.
        if (cancelled) sink.cancel() else sink.pause()
    } catch (cause: Exception) { // Keep the original failure; the cleanup error is attached to it.
        failure.addSuppressed(cause)
    }
}
