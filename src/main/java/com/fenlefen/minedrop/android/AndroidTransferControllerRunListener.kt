package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.session.Listener
import kotlinx.coroutines.launch

/** Runs the listener and, once it ends for any reason, stops it if it is still active. */
internal suspend fun AndroidTransferController.runListener(active: Listener) {
    try {
        active.run()
    } finally {
        // Launched rather than awaited, so cleanup still runs when this coroutine is cancelled.
        scope.launch { stopIfActive(active) }
    }
}
