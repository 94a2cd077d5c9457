package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.ContentManifestBuilder
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android implementation of [GeneralTransferActions].
 *
 * The [lifecycle] mutex serialises lifecycle commands; the [selection] mutex serialises
 * changes to the selected content.
 */
class AndroidTransferController(
    private val rootDirectory: CoroutineDirectory,
    identityFactory: DeviceIdentityFactory
) : GeneralTransferActions {
    private val lifecycle = Mutex()
    private val selection = Mutex()
    private val identityStore = DeviceIdentityStore(rootDirectory, identityFactory)
    private lateinit var app: MineDropApplication
    private val mutable = MutableStateFlow(GeneralTransferState())
    val state: StateFlow<GeneralTransferState> = mutable
    private var service: ReceiveService? = null
    private var identityId: String? = null
    private var identity: DeviceIdentity? = null
    private var host: AndroidTransferServerHost? = null
    private lateinit var shares: AndroidShareDrafts
    private val sharedSelections = mutableSetOf<String>()
    private var partialAllowed = false
    /**
     * Builds a new scanner on every access, and is null while no service is set.
     */
    val scanner: AndroidBarcodeScanner? get() = service?.let { AndroidBarcodeScanner(it) }

    init { status("Preparing this device…") }

    override fun send() {
        perform {
            selection.withLock {
            // Selection is locked before lifecycle. Any path holding both must take them in this
            // order, or two commands can deadlock.
            lifecycle.withLock {
                val current = state.value
                // Leaves the state untouched when sending isn't possible; callers get no error.
                if (!current.canSend) return@withLock
                val target = checkNotNull(current.selectedDevice)
                val builder = ContentManifestBuilder()
                current.selections.forEach(builder::include)
                val content = builder.build(partialAllowed)
                // Only the shared selections that are part of this send are bound to it.
                val consumed = current.selections.map { it.manifest.transferId }.filter { it in sharedSelections }.toSet()
                try {
                    val transferId = content.manifest.transferId
                    shares.bind(consumed, transferId)
                    withForeground(transferId) {
                        app.sendTransfer(content, target)
                    }
                } catch (error: Throwable) {
                    // On failure the shares are unbound so none stays tied to a transfer id that
                    // was never sent. An unbind failure is attached as suppressed so the original
                    // error still propagates.
                    try {
                        shares.unbind(consumed)
                    } catch (unbindError: Throwable) {
                        error.addSuppressed(unbindError)
                    }
                    throw error
                }
                // Reached only after a successful send, so a failed send keeps the selections for
                // a retry.
                sharedSelections -= consumed
                mutable.update { it.copy(selections = emptyList(), unavailable = emptyList()) }
                // Partial content must be allowed again for each send.
                partialAllowed = false
            }
            }
        }
    }

    override fun removeSelection(transferId: String) {
        perform { selection.withLock {
            if (transferId in sharedSelections) {
                // Discard the share that was made for this selection.
                shares.discard(setOf(transferId))
                sharedSelections.remove(transferId)
            }
            mutable.update { current ->
                val removed = current.selections.filter { it.manifest.transferId == transferId }
                current.copy(
                    selections = current.selections - removed.toSet(),
                    unavailable = current.unavailable.toMutableList().also { items ->
                        removed.forEach { selection -> selection.unavailable.forEach(items::remove) }
                    }
                )
            }
        } }
    }

}
