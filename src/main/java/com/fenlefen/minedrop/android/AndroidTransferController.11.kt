package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidTransferController(
    private val tc: KeaniaTransferController,
    private val store: NativeFileStore,
    private val scope: CoroutineScope,
    private val mainKeychain: Keychain,
    private val deviceId: String,
    private val sessionAccess: SessionAccess
) : GeneralTransferActions {
    private val lifecycle = Mutex()
    private val mutable = MutableStateFlow(GeneralTransferState())
    private val state: StateFlow<GeneralTransferState> = mutable
    suspend fun close() {
        // Stopping runs under the lifecycle mutex, so it cannot interleave with other work holding
        // that lock.
        lifecycle.withLock { stopUnlocked() }
        // The scope is cancelled only after stopping has finished and the lock is released.
        scope.cancel()
    }

    /**
     * update applies the copy atomically and replaces only the error, keeping every other field.
     */
    fun showError(message: String) = mutable.update { it.copy(error = message) }
    companion object {
        // A name must be non-blank, at most 100 chars and 250 UTF-8 bytes, with no control characters.
        fun validName(name: String) = name.isNotBlank() && name.length <= 100 &&
            name.encodeToByteArray().size <= 250 && name.none { it.isISOControl() }
    }
}
