package com.fenlefen.minedrop.android

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.AndroidDocumentContentAccess
import com.fenlefen.minedrop.transfer.NoAvailableContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AndroidTransferController(
    private val app: Context,
) : GeneralTransferActions {
    private val selection = Mutex()
    private val mutable = MutableStateFlow(GeneralTransferState()); val state: StateFlow<GeneralTransferState> = mutable
    private val foreground = MutableStateFlow<ForegroundTransfer?>(null)
    private val foregroundJobs = mutableSetOf<String>()
    val contentAccess = AndroidDocumentContentAccess(app.contentResolver)
    private val shares = AndroidShareDrafts(app)
    /**
     * Null means nothing has been handled yet, so the first publish always runs the cleanup.
     */
    private var cleanedTerminalIds: Set<String>? = null
    private var publishedFiles: Set<Pair<String, String>>? = null
    private var partialAllowed = false

    fun stopFromNotification(generation: Long, id: String, cancel: Boolean) {
        // Notification actions from an earlier foreground session carry an old generation and are
        // ignored, as are ids that are not foreground jobs.
        if (foreground.value?.generation == generation && id in foregroundJobs) {
            if (cancel) cancel(id) else pause(id)
        }
    }

    fun notificationsDenied() {
        mutable.update { it.copy(
            notice = "Bildirimler kapalı. Aktarımı uygulamadan veya sistemin etkin uygulamalar bölümünden izleyebilirsin.",
        ) }
    }

    private suspend fun publishDetails(opened: Store, jobs: List<TransferJob>) {
        // Building the rows reads the store, so it runs on the IO dispatcher.
        val (rows, peers) = withContext(Dispatchers.IO) { detailRows(jobs, opened) }
        mutable.update { it.copy(transferRows = rows, detailPeers = peers) }
        val terminalIds = jobs.filter(TransferJob::terminal).map(TransferJob::id).toSet()
        // Pending share drafts are rechecked only when the set of finished jobs changes, not on
        // every state update.
        if (cleanedTerminalIds != terminalIds) {
            shares.pending(jobs); cleanedTerminalIds = terminalIds
        }
        val files = jobs.filter { it.direction == TransferDirection.RECEIVE }
            .flatMap { job -> job.results.filter { it.status == TransferItemStatus.VERIFIED }
                .map { job.id to it.entryId } }.toSet()
        // Refresh the received-files document listing only when the set of verified files changed.
        if (files != publishedFiles) {
            publishedFiles = files
            app.contentResolver.notifyChange(
                DocumentsContract.buildChildDocumentsUri(ReceivedFiles.authority(app), "received"),
                null,
            )
        }
    }


    fun addUris(uris: List<Uri>, folder: Boolean = false, media: Boolean = false) = perform {
        // Holding the lock keeps concurrent picks from interleaving the selecting flag and the
        // appended selections.
        selection.withLock {
            // An empty pick returns before the selecting flag is raised.
            if (uris.isEmpty()) return@withLock
            mutable.update { it.copy(selecting = true) }
            try {
                val retained = withContext(Dispatchers.IO) { retainedUris(uris) }
                val kind = if (folder) TransferContentKind.FOLDER else TransferContentKind.FILE
                val content = contentAccess.prepare(uris = uris, kind = kind, allowGoogleDrive = media)
                partialAllowed = false
                mutable.update { it.copy(
                    selections = it.selections + content,
                    unavailable = it.unavailable + content.unavailable,
                    notice = if (retained) it.notice else "Kaynak erişimi geçici. Uygulama kapatılırsa içeriği yeniden seçmen gerekebilir.",
                ) }
            } catch (error: NoAvailableContent) {
                // When nothing is readable, the existing selections stay as they were and only the
                // unavailable entries are recorded.
                mutable.update { it.copy(unavailable = it.unavailable + error.unavailable) }
            } finally {
                // The flag is cleared on every exit, including the failure path.
                mutable.update { it.copy(selecting = false) }
            }
        }
    }

}
