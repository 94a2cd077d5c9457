/*
 * Renames the local device under the lifecycle lock, refusing while work runs, then restarts the
 * controller and waits for it.
 */
package com.fenlefen.minedrop.android

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/** Persists a new local device name, then restarts the controller. */
internal suspend fun AndroidTransferController.saveDeviceName(name: String) {
    require(AndroidTransferController.validName(name))
    lifecycle.withLock {
        check(!state.value.hasRunningWork) { "device name cannot change during an active transfer" }
        stopUnlocked()
        // The trimmed name is both stored and shown; without preferences only the in-memory state
        // changes.
        preferences?.edit()?.putString("deviceName", name.trim())?.apply()
        mutable.update { it.copy(name = name.trim()) }
    }
    start().join()
}
