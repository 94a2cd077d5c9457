/*
 * Drives the app's Android side end to end under Robolectric: shares and picker results become
 * selections, drafts survive a restart, the foreground service follows a running send, and
 * permission asks are checked. A `PickedDocuments` provider under the authority "docs" serves
 * files written into the cache folder, so shares and picks resolve to real bytes. Each test runs
 * against the application's own controller, plus any extra controllers or loopback devices it
 * records for closing afterwards. The service helpers read the start intent and the posted
 * notification from Robolectric shadows, then feed notification actions straight back to the
 * service.
 */
package com.fenlefen.minedrop.android

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.transfer.TransferContentKind.FILE
import com.fenlefen.minedrop.transfer.TransferContentKind.FOLDER
import com.fenlefen.minedrop.transfer.TransferContentKind.LINK
import com.fenlefen.minedrop.transfer.TransferContentKind.PHOTO
import com.fenlefen.minedrop.transfer.TransferContentKind.TEXT
import com.fenlefen.minedrop.transfer.TransferContentKind.VIDEO
import com.fenlefen.minedrop.transfer.TransferDevice
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.mediaTypeFromName
import com.fenlefen.minedrop.ui.ContentChoice
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The Android jobs around a transfer: shares into the app, picked content, the foreground service, permissions. */
@RunWith(RobolectricTestRunner::class)
class ShareContentServiceTest {
    /**
     * Every test runs against this one application object, so state left in its controller or
     * preferences carries over until `close` runs.
     */
    private val app = ApplicationProvider.getApplicationContext<MineDropApplication>()
    /**
     * Lazy, so the controller is read only after `documents` has set the listen host and
     * registered the provider.
     */
    private val controller by lazy { app.transfers }
    /**
     * Controllers a test builds beyond the application's own. They are collected here so `close`
     * shuts them even when an assertion fails.
     */
    private val controllers = mutableListOf<AndroidTransferController>()
    /**
     * Loopback devices a test creates, closed after each test.
     */
    private val devices = mutableListOf<TransferDevice>()
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun documents() {
        // Written with `commit` so the value is stored before any controller starts listening.
        app.getSharedPreferences("minedrop", Context.MODE_PRIVATE).edit().putString("listenHost", "127.0.0.1").commit()
        // Registers the fake provider under the authority that `doc` builds URIs for.
        Robolectric.setupContentProvider(PickedDocuments::class.java, "docs")
        val root = File(app.cacheDir, "docs")
        // The sizes written here come back in the expected entries: deniz.jpg has 3000 bytes,
        // liste.txt has 5 (the five characters of its text), and dalga.mp4 has 5000.
        File(root, "Tatil/Notlar").mkdirs()
        File(root, "Tatil/deniz.jpg").writeBytes(ByteArray(3000) { it.toByte() })
        File(root, "Tatil/Notlar/liste.txt").writeText("Ekmek")
        File(root, "dalga.mp4").writeBytes(ByteArray(5000))
    }

    @After
    fun close() {
        (controllers + controller).forEach { app.close(it) }
        devices.forEach { it.close() }
    }

    /**
     * Keeps the controller in `activity`, so later steps can deliver new intents or read what the
     * activity started.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        activity = app.launch(intent)
    }

    /**
     * The lambda may return a Boolean or a value. The non-null result comes back to the caller, as
     * `service` and `tap` use it.
     */
    private fun <T : Any> until(what: String, value: () -> T?): T = app.until(what, value)

    /**
     * The document id is the path under the provider's "docs" folder, as in "Tatil/deniz.jpg".
     */
    private fun doc(id: String) = DocumentsContract.buildDocumentUri("docs", id)

    /**
     * Turns each selection into its manifest entries as (relative path, kind, size) triples. A
     * whole selection list can then be compared with one equality.
     */
    private fun selected(of: AndroidTransferController = controller) =
        of.state.value.selections.map { selection -> selection.manifest.entries.map { Triple(it.relativePath, it.kind, it.size) } }

    @Test
    fun sharesBecomeTheSelectionAndAreOfferedAgainAfterARestart() {
        launch(
            Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, doc("Tatil/deniz.jpg"))
                .putExtra(Intent.EXTRA_TEXT, "https://ornek.com.tr/tatil"),
        )
        // A stream sent together with text becomes one selection, not two.
        until("the share is selected") { controller.state.value.selections.size == 1 }
        // After the first share the notice shows share_ready.
        assertEquals(app.getString(R.string.share_ready), controller.state.value.notice)
        // `newIntent` sends the second share to the activity that is already running, as a share
        // sheet does when the app is open.
        activity.newIntent(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(doc("dalga.mp4"), doc("Tatil/Notlar/liste.txt"))),
        )
        until("the second share is selected") { controller.state.value.selections.size == 2 }
        val shared = listOf(
            listOf(Triple("deniz.jpg", PHOTO, 3000L), Triple("Bağlantı.txt", LINK, 26L)),
            listOf(Triple("dalga.mp4", VIDEO, 5000L), Triple("liste.txt", FILE, 5L)),
        )
        assertEquals(shared, selected())

        // a stream the other app cannot hand over
        activity.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, doc("yok.jpg")))
        // The provider has no "yok.jpg", so its `openFile` throws FileNotFoundException and the
        // share is refused.
        until("the share is refused") { controller.state.value.error }
        assertEquals(app.getString(R.string.share_unavailable), controller.state.value.error)
        // A refused share adds nothing and keeps the two earlier selections.
        assertEquals(2, controller.state.value.selections.size)

        // the next run of the app offers both drafts again
        app.close(controller)
        // Built with the same application, so it reads the drafts the first controller left.
        val next = AndroidTransferController(app).also { controllers += it }
        next.foreground()
        until("the drafts are offered") { next.state.value.selections.size == 2 }
        // Compared as sets, because the test does not fix the order in which restored drafts
        // appear.
        assertEquals(shared.toSet(), selected(next).toSet())
        assertEquals(app.getString(R.string.share_ready), next.state.value.notice)
    }

    @Test
    fun pickedFolderMediaAndTypedTextBecomeSelections() {
        launch()
        fun pick(result: Intent) {
            // Waits for the activity to start the system picker, then answers it with `result` as
            // the picker would.
            val picker = until("the picker opens") { shadowOf(activity.get()).nextStartedActivityForResult }
            shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, result)
        }
        controller.chooseContent(ContentChoice.FOLDER)
        // A tree URI selects the whole folder "Tatil". The provider lists its children through the
        // "children" query.
        pick(Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "Tatil")))
        until("the folder is selected") { controller.state.value.selections.size == 1 }
        controller.chooseContent(ContentChoice.MEDIA)
        // Two URIs in ClipData act as a multi-pick: one selection with two entries.
        pick(Intent().apply { clipData = ClipData.newRawUri(null, doc("Tatil/deniz.jpg")).apply { addItem(ClipData.Item(doc("dalga.mp4"))) } })
        until("the media are selected") { controller.state.value.selections.size == 2 }
        // text has no system picker: it is typed in the app
        controller.chooseContent(ContentChoice.TEXT)
        // No activity is started for TEXT.
        assertNull(shadowOf(activity.get()).nextStartedActivityForResult)
        // "Merhaba" has 7 bytes, so it becomes Metin.txt of 7. The link text below has 20
        // characters, so it becomes Bağlantı.txt of 20.
        controller.addText("Merhaba", link = false)
        controller.addText("https://ornek.com.tr", link = true)
        until("the text is selected") { controller.state.value.selections.size == 4 }
        // A file inside a picked folder keeps kind FILE with its folder-relative path (deniz.jpg
        // stays FILE). The same file picked as media becomes PHOTO, and its entry is named by its
        // own file name.
        assertEquals(
            listOf(
                listOf(
                    Triple("Tatil", FOLDER, 0L), Triple("Tatil/Notlar", FOLDER, 0L),
                    Triple("Tatil/Notlar/liste.txt", FILE, 5L), Triple("Tatil/deniz.jpg", FILE, 3000L),
                ),
                listOf(Triple("deniz.jpg", PHOTO, 3000L), Triple("dalga.mp4", VIDEO, 5000L)),
                listOf(Triple("Metin.txt", TEXT, 7L)),
                listOf(Triple("Bağlantı.txt", LINK, 20L)),
            ),
            selected(),
        )
    }

    /** The service the controller asked to start, created and started as Android would. */
    private fun service(): ServiceController<TransferService> {
        // Takes the intent the controller used to start the service. With flags 0 and start id 1,
        // `startCommand` then runs onCreate and onStartCommand on a service built from that
        // intent.
        val start = until("the service is started") { shadowOf(app).nextStartedService }
        return Robolectric.buildService(TransferService::class.java, start).create().startCommand(0, 1)
    }

    /**
     * Returns null once the service has removed its notification, which the pause and cancel
     * checks rely on.
     */
    private fun posted(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TransferService.NOTIFICATION)

    /** Sends [action] (0 pause, 1 cancel) of the posted notification to [service]. */
    private fun tap(service: ServiceController<TransferService>, action: Int) {
        // Waits for a notification with exactly two actions. Index 0 is pause and index 1 is
        // cancel, as the titles asserted in the first service test show.
        val notification = until("the job is shown") { posted()?.takeIf { it.actions?.size == 2 } }
        // Delivers the action's saved intent with start id 2, as a tap on the notification would
        // reach the service.
        service.get().onStartCommand(shadowOf(notification.actions[action].actionIntent).savedIntent, 0, 2)
    }

    /**
     * Null when the job list has no job, or more than one.
     */
    private fun sendState() = controller.state.value.jobs.singleOrNull()?.job?.state

    /** Sends a text to a loopback device whose code comparison waits on the returned answer. */
    private fun sendWaitingForTheCode(): CompletableDeferred<Boolean> {
        // The loopback device's code comparison suspends on `waiting`. The send therefore stays in
        // that step, and the foreground service stays up until the test completes it.
        launch()
        val laptop = TransferDevice(app, "laptop").also { devices += it }
        val waiting = CompletableDeferred<Boolean>()
        laptop.device.compare = { waiting.await() }
        // Connects through the QR form of the loopback device's target.
        controller.connect(laptop.target().qr())
        controller.addText("Merhaba", link = false)
        // `canSend` turns true only once the text is selected and a device is connected.
        until("the text is selected") { controller.state.value.canSend }
        controller.send()
        return waiting
    }

    @Test
    fun aRunningSendHoldsTheForegroundServiceUntilItsActionsStopIt() {
        val waiting = sendWaitingForTheCode()
        val first = service()
        val shown = until("the job is shown") {
            posted()?.takeIf { it.extras.getString(Notification.EXTRA_TEXT) == "laptop · Kod karşılaştırması bekleniyor" }
        }
        assertEquals(app.getString(R.string.transfer_channel), shown.extras.getString(Notification.EXTRA_TITLE))
        // While the code comparison waits, the notification shows determinate progress of 0 out of
        // 100.
        assertEquals(listOf(0, 100, false), shadowOf(shown).run { listOf(progress, max, isIndeterminate) })
        assertEquals(listOf("Duraklat", "İptal et"), shown.actions.map { it.title.toString() })

        // Pausing ends the foreground work. The service stops itself and the notification is
        // removed.
        tap(first, 0)
        until("the send is paused") { sendState() == TransferJobState.PAUSED }
        until("the service stops") { shadowOf(first.get()).isStoppedBySelf }
        assertNull(posted())
        first.destroy()

        // Resuming starts the service again with a fresh start intent, which `service` picks up.
        controller.resume(controller.state.value.jobs.single().job.id)
        val second = service()
        tap(second, 1)
        until("the send is cancelled") { sendState() == TransferJobState.CANCELLED }
        until("the service stops") { shadowOf(second.get()).isStoppedBySelf }
        // After a cancel no foreground work remains to be shown.
        assertNull(controller.foregroundWork.value)
        // Completing the comparison releases the loopback device's suspended call, so its work can
        // end before `close`.
        waiting.complete(false)
    }

    @Test
    fun staleStartsEnterTheForegroundAndTheLatestStartIsStopped() {
        // a start whose work ended before it came enters the foreground all the same, then stops
        val stale = Robolectric.buildService(TransferService::class.java).create().startCommand(0, 1)
        // Even with nothing running, the service still posts its notification in the foreground
        // before stopping.
        assertEquals(TransferService.NOTIFICATION, shadowOf(stale.get()).lastForegroundNotificationId)
        assertTrue(shadowOf(stale.get()).isStoppedBySelf)
        stale.destroy()

        // a stale start while a send runs: the send's end stops the service under that later start
        val waiting = sendWaitingForTheCode()
        val running = service()
        // A second start with id 2 arrives while the send runs. It must not stop the service
        // early.
        running.get().onStartCommand(null, 0, 2)
        assertFalse(shadowOf(running.get()).isStoppedBySelf)
        controller.cancel(until("the job is listed") { controller.state.value.jobs.singleOrNull()?.job?.id })
        until("the service stops") { shadowOf(running.get()).isStoppedBySelf }
        // The stop uses the latest start id. `stopSelfResult` stops a service only when given the
        // id of its most recent start, so stopping with id 1 would leave it running.
        assertEquals(2, shadowOf(running.get()).stopSelfResultId)
        // Releases the suspended comparison of the cancelled send.
        waiting.complete(false)
    }

    @Test
    fun notificationsAreAskedOnceAndTheLocalNetworkAskWaitsForAndroid17() {
        launch()
        // Android 15 needs no local-network permission: nothing is asked at launch, and the
        // activity's ask does nothing
        assertNull(shadowOf(activity.get()).lastRequestedPermission)
        // The activity sets this callback once it is launched, so the `!!` holds only after
        // `launch`.
        controller.onRequestNetwork!!()
        assertNull(shadowOf(activity.get()).lastRequestedPermission)
        assertNull(shadowOf(activity.get()).nextStartedActivity)

        // the first foreground work asks for notifications; a refusal leaves a notice
        controller.connect("127.0.0.1:9")
        controller.addText("Merhaba", link = false)
        until("the text is selected") { controller.state.value.canSend }
        controller.send()
        // The first foreground work asks for POST_NOTIFICATIONS alone.
        val asked = until("notifications are asked") { shadowOf(activity.get()).lastRequestedPermission }
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        // Answers the request as refused, through the same path Android uses.
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        until("the refusal is noted") { controller.state.value.notice?.startsWith("Bildirimler kapalı") }
        // later foreground work does not ask again
        controller.onRequestNotifications!!()
        // The last request is still the same object, so no second ask was made.
        assertSame(asked, shadowOf(activity.get()).lastRequestedPermission)

        // where the permission is withdrawn (Android 17+), the controller stops listening and the
        // refresh asks for it; granted, the activity starts the transfers again
        var permitted = true
        // Uses its own state directory so it shares no drafts with the application's controller.
        // `permitted` is read each time the controller checks, so the test can withdraw it and
        // grant it again.
        val other = AndroidTransferController(
            app, stateDirectory = Files.createTempDirectory("other").toString(), permitted = { permitted },
        ).also { controllers += it }
        // This ask grants at once and calls `foreground` again, as the activity does after a
        // grant.
        other.onRequestNetwork = { permitted = true; other.foreground() }
        other.foreground()
        until("the other controller is ready") { other.state.value.ready }
        permitted = false
        // `foreground` rechecks the permission. Without it the controller stops listening and
        // drops its address.
        other.foreground()
        until("the permission is missing") { other.state.value.discovery.status == DiscoveryStatus.PERMISSION_DENIED }
        assertFalse(other.state.value.ready)
        assertNull(other.state.value.connectionAddress)
        // The refresh calls `onRequestNetwork`, which grants the permission and starts listening
        // again.
        other.refresh()
        until("listening again") { other.state.value.ready }
        assertTrue(permitted)
    }
}

/**
 * Another app's documents as pickers and the share sheet hand them over: the files and folders of
 * its cache folder "docs", by document URI or through a tree; a document's id is its path there.
 */
class PickedDocuments : ContentProvider() {
    private fun root() = File(context!!.cacheDir, "docs")

    /**
     * Reads the document id from the URI: the segment after "document", or else the last one. For
     * a document URI that is the id itself. For the tree "Tatil" the path is "tree", "Tatil", so
     * the last segment is used. For its children it is "tree", "Tatil", "document", "Tatil",
     * "children", so the segment after "document" is used.
     */
    private fun file(uri: Uri) = File(root(), uri.pathSegments.let { it[it.indexOf("document").takeIf { at -> at >= 0 }?.plus(1) ?: it.lastIndex] })

    /**
     * A folder reports the documents directory type. Any other file gets the type the app derives
     * from the file's name.
     */
    private fun type(file: File) = if (file.isDirectory) Document.MIME_TYPE_DIR else mediaTypeFromName(file.name)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE)).apply {
            // A "children" query lists the folder's files, sorted for a fixed order. Any other
            // query returns one row for the document itself.
            val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.sorted() else listOf(file(uri))
            // The id written back is the path relative to the root, so a child of "Tatil" gets an
            // id such as "Tatil/Notlar". That id then resolves through `file`.
            files.forEach { addRow(arrayOf<Any?>(it.relativeTo(root()).path, it.name, it.length(), type(it))) }
        }

    /**
     * A missing file, or a folder, throws FileNotFoundException, which is how the "yok.jpg" share
     * fails.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri).takeIf { it.isFile } ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = type(file(uri))
    /**
     * Writes are not supported: inserts return null, and deletes and updates change nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
