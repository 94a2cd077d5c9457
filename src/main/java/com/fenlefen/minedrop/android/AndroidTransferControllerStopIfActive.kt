package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.session.Listener
import kotlinx.coroutines.sync.withLock

/** Stops the listener only if it is still the active one. */
internal suspend fun AndroidTransferController.stopIfActive(active: Listener) {
    // The identity check keeps a stale call from stopping a newer listener.
    lifecycle.withLock { if (listener === active) stopUnlocked() }
}
