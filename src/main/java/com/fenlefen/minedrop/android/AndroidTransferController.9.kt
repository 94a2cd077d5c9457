package com.fenlefen.minedrop.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.session.PairUriException
import com.fenlefen.minedrop.transfer.BackgroundTransferSnapshot
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.FileContentAccess
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.mediaTypeFromName
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import com.fenlefen.minedrop.ui.SelectedDevice
import com.fenlefen.minedrop.ui.TextPreview
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidTransferController(private val app: Context) : GeneralTransferActions {
    private val mutable = MutableStateFlow(GeneralTransferState(receiveDestination = defaultReceiveDestination(app)))
    val state: StateFlow<GeneralTransferState> = mutable
    private val lifecycle = Mutex()
    private val coordinators = MutableStateFlow<DefaultTransferCoordinator?>(null)
    private val qr = MutableStateFlow<AndroidQrState?>(null)
    private val foreground = MutableStateFlow<ForegroundTransfer?>(null)
    private val files: FileContentAccess = AndroidFileContentAccess(app) { id -> receivedEntry(id)?.path }
    private var visible = false
    private var advertisement: DeviceAdvertisement? = null
    private var backgroundSnapshot: BackgroundTransferSnapshot? = null
    var onOpenFile: ((Uri, String) -> Unit)? = null
    var onOpenLink: ((String) -> Unit)? = null

    override fun openItem(jobId: String, entryId: String) {
        perform {
            val (entry, file) = receivedItem(jobId, entryId)
            if (entry.kind in setOf(TransferContentKind.TEXT, TransferContentKind.LINK)) {
                val content = withContext(Dispatchers.IO) { Files.readAllBytes(file) }
                // The preview shows at most the first 64 KiB of the text.
                mutable.update {
                    it.copy(
                        textPreview = TextPreview(
                            title = entry.relativePath,
                            value = content.copyOf(minOf(content.size, 65536))
                                .decodeToString(),
                            link = entry.kind == TransferContentKind.LINK,
                            truncated = content.size > 65536,
                        ),
                    )
                }
            } else {
                onOpenFile?.invoke(
                    ReceivedFiles.uri(app, file),
                    if (entry.kind == TransferContentKind.FOLDER) DocumentsContract.Document.MIME_TYPE_DIR
                    else entry.mediaType ?: mediaTypeFromName(file.fileName.toString()) ?: "application/octet-stream",
                )
            }
        }
    }

    override val saveMediaToGallery: (String, String) -> Unit = { jobId, entryId ->
        perform {
            val (entry, _) = receivedItem(jobId, entryId)
            // Only image and video parts have a gallery counterpart.
            check(
                entry.kind != TransferContentKind.FOLDER &&
                    (entry.mediaType?.startsWith("image/") == true || entry.mediaType?.startsWith("video/") == true)
            ) { app.getString(R.string.gallery_save_not_media) }
        }
    }

    override fun showQr(legacy: Boolean) {
        // A legacy request, a state that is not ready, or a missing address all show the error
        // instead of a code.
        if (legacy || !state.value.ready || state.value.connectionAddress == null) mutable.update {
            it.copy(error = app.getString(R.string.qr_not_ready))
        } else qr.value = AndroidQrState(AndroidQrMode.SHOW)
    }

    override fun scanQr() { qr.value = AndroidQrState(AndroidQrMode.SCAN) }

    fun dismissQr() { qr.value = null }

    fun readQr(payload: String): Boolean {
        val target = try {
            ConnectionTarget.parse(payload)
        } catch (e: IllegalArgumentException) {
            // If no QR dialog is open, `qr` stays null and the invalid message is dropped.
            qr.value = qr.value?.copy(message = app.getString(R.string.qr_invalid))
            return false
        } catch (e: PairUriException) {
            qr.value = qr.value?.copy(message = app.getString(R.string.qr_invalid))
            return false
        }
        val error = when {
            target !is ConnectionTarget.Direct -> R.string.qr_legacy
            // A null identity hint never counts as this device's own code. Only a non-null hint
            // equal to the advertised one is rejected as self.
            target.identityHint != null && target.identityHint == advertisement?.identityHint -> R.string.qr_self
            else -> null
        }
        if (error != null) {
            qr.value = qr.value?.copy(message = app.getString(error))
            return false
        }
        // The `when` above already returned for every non-direct target, so this check cannot
        // fail. It only restores the smart cast to `Direct` for the lines below.
        check(target is ConnectionTarget.Direct)
        mutable.update { it.copy(selectedDevice = SelectedDevice(target.name, target)) }
        qr.value = null
        return true
    }

    override fun dismissError() { mutable.update { it.copy(error = null) } }

    override fun dismissNotice() { mutable.update { it.copy(notice = null) } }
    override fun dismissPreview() { mutable.update { it.copy(textPreview = null) } }
    override fun copyPreview() {
        val preview = state.value.textPreview ?: return
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(preview.title, preview.value))
    }
    /**
     * A truncated link is never opened, because its value would be only the first 64 KiB.
     */
    override fun openPreviewLink() = state.value.textPreview?.takeIf { it.link && !it.truncated }?.let { onOpenLink?.invoke(it.value) } ?: Unit

    fun background(): Job {
        visible = false
        return perform {
            lifecycle.withLock {
                // `visible` is cleared before the job runs, so a later return to the foreground
                // can set it again. This re-check under the lock then skips stopping, and so does
                // a running foreground transfer.
                if (!visible && foreground.value == null) {
                    // The snapshot is taken before stopping. With no coordinator it is null.
                    backgroundSnapshot = coordinators.value?.checkpointForBackground()
                    stopUnlocked()
                }
            }
        }
    }

}
