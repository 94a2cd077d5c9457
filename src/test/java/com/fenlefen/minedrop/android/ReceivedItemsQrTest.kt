/*
 * Tests what the app does with items received from a laptop TransferDevice. It lists and opens
 * them through ReceivedDocumentsProvider, starts viewer, browser and picker intents, saves media
 * to MediaStore, and shows and reads the connection QR code. receive runs one full incoming
 * transfer: the laptop enqueues it, both sides confirm the code, the offer is accepted and the
 * test waits for COMPLETED, then returns the job's row. entry and saved turn an item name into its
 * manifest entry id and into its path on disk. started drains earlier activity starts, then waits
 * for the one an action causes. frame draws a QR payload into a padded camera plane for
 * AndroidQrCode.decodePlane to read, and shows steps Compose frames by hand until a text appears.
 */
package com.fenlefen.minedrop.android

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.session.PairUri
import com.fenlefen.minedrop.transfer.ContentManifestBuilder
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferDevice
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.ui.GeneralJob
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** What arrived from another device, as the app hands it on, and the connection QR both ways. */
@RunWith(RobolectricTestRunner::class)
class ReceivedItemsQrTest {
    /**
     * An empty rule launches no activity of its own; it finds the Compose content of the activity
     * that start launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MineDropApplication>()
    private val controller by lazy { app.transfers }
    /**
     * Created on first use; close touches it, so every test ends by closing one laptop device.
     */
    private val laptop by lazy { TransferDevice(app, "laptop") }
    private val received: Path by lazy { ReceivedFiles.root(app) }

    @Before
    fun start() {
        app.launch()
    }

    @After
    fun close() {
        app.close()
        laptop.close()
    }

    private fun until(what: String, condition: () -> Boolean) = app.until(what, condition)

    /**
     * Parses the controller's own address; the cast fails unless it is the Direct form.
     */
    private fun own() = ConnectionTarget.parse(controller.state.value.connectionAddress!!) as ConnectionTarget.Direct

    /**
     * Each file gets its own temporary folder before the laptop prepares it.
     */
    private fun file(name: String, bytes: ByteArray) = runBlocking {
        laptop.files.prepare(listOf(Files.write(Files.createTempDirectory("laptop").resolve(name), bytes)))
    }

    /** The laptop sends [content]; the codes are confirmed on both sides and the offer accepted. */
    private fun receive(vararg content: SelectedContent): GeneralJob {
        // Same StatFs setup as in the send test: 1 shl 30 blocks, half of them free and available.
        ShadowStatFs.registerStats(received.toFile(), 1 shl 30, 1 shl 29, 1 shl 29)
        // All the given items go into one manifest, so they arrive as a single job.
        val selected = ContentManifestBuilder().apply { content.forEach(::include) }.build()
        runBlocking { laptop.coordinator.enqueue(selected, own(), "Telefon") }
        // Both prompts must exist before either is confirmed; the offer is shown only after both
        // confirmations.
        until("both devices show the code") { controller.state.value.identity != null && laptop.coordinator.verification.value != null }
        controller.confirmIdentity(controller.state.value.identity!!.id, true)
        runBlocking { laptop.coordinator.confirmIdentity(laptop.coordinator.verification.value!!.id, true) }
        until("the offer is shown") { controller.state.value.incoming != null }
        val id = controller.state.value.incoming!!.jobId
        controller.accept(id)
        until("the items are received") { controller.state.value.jobs.any { it.job.id == id && it.job.state == TransferJobState.COMPLETED } }
        // single fails unless exactly one row has the accepted job's id.
        return controller.state.value.jobs.single { it.job.id == id }
    }

    /**
     * Throws unless exactly one manifest entry has this relative path.
     */
    private fun GeneralJob.entry(name: String) = job.manifest.entries.single { it.relativePath == name }.id

    /**
     * The result for that entry holds a relative savedPath, which is resolved against the row's
     * destination folder.
     */
    private fun GeneralJob.saved(name: String): Path =
        Paths.get(destination!!).resolve(job.results.single { it.entryId == entry(name) }.savedPath!!)

    /** The activity that [action] starts (earlier ones, such as the notification permission prompt, are passed over). */
    private fun started(action: () -> Unit): Intent {
        val shadow = shadowOf(app as Application)
        // nextStartedActivity pops one queued start each call, so the loop empties the queue and
        // earlier starts are not returned.
        while (shadow.nextStartedActivity != null) continue
        action()
        var intent: Intent? = null
        // The first start popped after action is captured in intent and ends the wait.
        until("an activity is started") { shadow.nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Fails if there is no primary clip; otherwise returns the first item's text.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun receivedFilesAreListedAndOpenedReadOnlyForOtherApps() {
        // 40,000 bytes whose value is the index as a byte, so a wrong or shifted read fails
        // assertArrayEquals.
        val photo = ByteArray(40_000) { it.toByte() }
        val row = receive(file("tatil.jpg", photo), laptop.inline.text("Merhaba"))
        // The partial-transfer folder exists beside the delivered files, which the listing checks
        // below rely on.
        assertTrue(Files.isDirectory(received.resolve(".minedrop-transfer")))
        val provider = Robolectric.buildContentProvider(ReceivedDocumentsProvider::class.java).create().get()

        provider.queryRoots(null).use { roots ->
            assertTrue(roots.moveToFirst())
            // Exactly one root is offered.
            assertEquals(1, roots.count)
            assertEquals(ReceivedFiles.ROOT, roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID)))
            assertEquals("MineDrop", roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_TITLE)))
            // the listings are told when files arrive
            assertTrue(shadowOf(app.contentResolver).notifiedUris.any { it.uri == roots.notificationUri })
        }
        // Collects the display names of the children in cursor order.
        fun children(id: String) = provider.queryChildDocuments(id, null, null as String?).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)) else null }.toList()
        }
        // the transfer's folder is listed, the partial-transfer folder beside it is not
        val folder = row.saved("tatil.jpg").parent
        // The root lists only the transfer's folder, and not .minedrop-transfer.
        assertEquals(listOf(folder.fileName.toString()), children(ReceivedFiles.ROOT))
        // The inline text arrives as a file named Metin.txt beside the photo.
        assertEquals(listOf("Metin.txt", "tatil.jpg"), children(ReceivedFiles.id(app, folder)))

        val id = ReceivedFiles.id(app, row.saved("tatil.jpg"))
        val read = provider.openDocument(id, "r", null).use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).readBytes()
        }
        assertArrayEquals(photo, read)
        // A writing mode is refused with FileNotFoundException.
        assertThrows(FileNotFoundException::class.java) { provider.openDocument(id, "rw", null) }

        // a link out of the folder is neither listed nor opened, and no id reaches past the folder
        val secret = Files.write(app.filesDir.toPath().resolve("gizli.txt"), "gizli".encodeToByteArray())
        // A link in the received root that points at a file in filesDir.
        Files.createSymbolicLink(received.resolve("kaçış.txt"), secret)
        assertEquals(listOf(folder.fileName.toString()), children(ReceivedFiles.ROOT))
        // Checks a link, a parent step, the partial folder and an id without the received prefix;
        // opening each one must throw FileNotFoundException.
        for (outside in listOf("received:kaçış.txt", "received:../gizli.txt", "received:.minedrop-transfer", "gizli.txt")) {
            assertThrows(outside, FileNotFoundException::class.java) { provider.openDocument(outside, "r", null) }
        }
    }

    @Test
    fun receivedItemsOpenInViewersAndTheTextPreview() {
        val row = receive(
            file("tatil.jpg", ByteArray(10_000) { it.toByte() }),
            laptop.inline.text("Alışveriş listesi"),
            laptop.inline.link("https://minedrop.invalid/yardım"),
        )

        // A file entry starts an ACTION_VIEW intent with the provider's URI for the saved file,
        // the MIME type image/jpeg and a read grant.
        val viewer = started { controller.openItem(row.job.id, row.entry("tatil.jpg")) }
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(ReceivedFiles.uri(app, row.saved("tatil.jpg")), viewer.data)
        assertEquals("image/jpeg", viewer.type)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A text entry does not start an activity; it fills textPreview, with link set to false.
        controller.openItem(row.job.id, row.entry("Metin.txt"))
        until("the text is shown") { controller.state.value.textPreview != null }
        assertEquals("Alışveriş listesi", controller.state.value.textPreview!!.value)
        assertFalse(controller.state.value.textPreview!!.link)
        controller.copyPreview()
        assertEquals("Alışveriş listesi", clipboard())
        // The preview is dismissed so that the link check below waits for a new one.
        controller.dismissPreview()

        // An inline link is saved as Bağlantı.txt, and its preview has link set to true.
        controller.openItem(row.job.id, row.entry("Bağlantı.txt"))
        until("the link is shown") { controller.state.value.textPreview?.link == true }
        // openPreviewLink starts ACTION_VIEW on the link itself.
        val browser = started { controller.openPreviewLink() }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://minedrop.invalid/yardım"), browser.data)

        // openDestination opens the document picker at the received root's document URI.
        val picker = started { controller.openDestination() }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(
            DocumentsContract.buildDocumentUri(ReceivedFiles.authority(app), ReceivedFiles.ROOT),
            picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java),
        )
    }

    @Test
    fun receivedPhotosAndVideosAreSavedToTheGallery() {
        // Two lengths and byte patterns, so a photo written into the video's stream, or the other
        // way round, fails.
        val photo = ByteArray(30_000) { it.toByte() }
        val video = ByteArray(50_000) { (it * 7).toByte() }
        val row = receive(file("tatil.jpg", photo), file("deniz.mp4", video), laptop.inline.text("Merhaba"))
        val resolver = shadowOf(app.contentResolver)
        // Both collections are on the primary external volume, which is what the insert statements
        // are compared against.
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val movies = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Robolectric has no media provider: an insert answers "<collection>/<n>", whose stream is given here
        val photoOut = ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.parse("$images/1"), it) }
        val videoOut = ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.parse("$movies/2"), it) }
        val save = controller.saveMediaToGallery

        save(row.job.id, row.entry("tatil.jpg"))
        // A save is finished when a notice is set and savingToGallery is false again.
        until("the photo is saved") { controller.state.value.notice != null && !controller.state.value.savingToGallery }
        // Clearing the notice lets the next wait see only the video's notice.
        controller.dismissNotice()
        save(row.job.id, row.entry("deniz.mp4"))
        until("the video is saved") { controller.state.value.notice != null && !controller.state.value.savingToGallery }
        assertArrayEquals(photo, photoOut.toByteArray())
        assertArrayEquals(video, videoOut.toByteArray())
        val inserted = resolver.insertStatements.map { it.uri to it.contentValues }
        // One insert per saved entry: the photo into Images, then the video into Video.
        assertEquals(listOf(images, movies), inserted.map { it.first })
        assertEquals(listOf("Pictures/MineDrop", "Movies/MineDrop"), inserted.map { it.second.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) })
        assertEquals(listOf("tatil.jpg", "deniz.mp4"), inserted.map { it.second.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        // each entry is published once its bytes are in
        assertEquals(listOf(0, 0), resolver.updateStatements.map { it.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING) })

        // A text entry is refused with an error, and no third insert is made.
        save(row.job.id, row.entry("Metin.txt"))
        until("the text is refused") { controller.state.value.error != null && !controller.state.value.savingToGallery }
        assertEquals(2, resolver.insertStatements.size)
    }

    /** The Y plane of a camera frame showing [payload], each row padded and each pixel two bytes apart. */
    private fun frame(payload: String, inverted: Boolean = false): String? {
        // The code is drawn at 300 by 300 pixels.
        val side = 300
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, side, side)
        // Each row is 300 * 2 + 16 = 616 bytes, so the plane is 616 * 300 = 184,800 bytes.
        val rowStride = side * 2 + 16
        val plane = ByteArray(rowStride * side)
        for (y in 0 until side) for (x in 0 until side) {
            // Pixel x goes at byte x * 2 of its row, and the bytes in between stay zero. A set
            // module becomes 0 and an empty one 255; inverted swaps the two values.
            plane[y * rowStride + x * 2] = if (matrix[x, y] != inverted) 0 else 255.toByte()
        }
        // The crop covers the whole frame, with a pixel stride of 2; a null result means no code
        // was read.
        return AndroidQrCode.decodePlane(ByteBuffer.wrap(plane), side, side, rowStride, 2, Rect(0, 0, side, side))
    }

    /**
     * Steps frames by hand (autoAdvance off) until [text] is composed. The camera reports from
     * outside composition; after an earlier test in the same sandbox, Compose's global snapshot
     * manager (static, bound to that test's main thread) no longer applies such writes, and an idle
     * wait would wait on them for ever, so they are applied here.
     */
    private fun shows(text: String) {
        // Gives up after 30 seconds with the missing text in the message.
        val end = System.nanoTime() + 30_000_000_000L
        while (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.nanoTime() < end) { "not shown: $text" }
            Snapshot.sendApplyNotifications()
            // autoAdvance is off, so each loop moves the clock on by exactly one frame.
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(10)
        }
    }

    @Test
    fun connectionQrIsShownAndScannedCodesSelectTheirDevice() {
        // Read before the dialog opens, so the copied text and the self-scan can be checked
        // against it.
        val address = controller.state.value.connectionAddress!!
        controller.showQr(false)
        compose.onNodeWithText(app.getString(R.string.qr_show)).assertIsDisplayed()
        // the code is drawn off the main thread
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(app.getString(R.string.qr_image)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(app.getString(R.string.qr_copy_address)).performClick()
        // The copy button puts exactly the connection address on the clipboard.
        assertEquals(address, clipboard())
        compose.onNodeWithText(app.getString(R.string.qr_close)).performClick()
        // Closing the dialog clears qrState.
        until("the dialog closes") { controller.qrState.value == null }

        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        // From here on shows steps frames by hand, as its own comment explains.
        compose.mainClock.autoAdvance = false
        controller.scanQr()
        // With the permission granted, scanQr shows the camera-unavailable message.
        shows(app.getString(R.string.qr_camera_unavailable))

        // The device's own address is rejected with the qr_self message.
        assertFalse(controller.readQr(frame(address)!!))
        shows(app.getString(R.string.qr_self))
        // A PairUri built from a host, a port, 32 bytes each set to 7 and a name; it is drawn
        // inverted and shows the qr_legacy message.
        val legacy = PairUri("192.168.1.5", 4000, ByteArray(32) { 7 }, "Eski telefon").build()
        assertFalse(controller.readQr(frame(legacy, inverted = true)!!))
        shows(app.getString(R.string.qr_legacy))
        // Text that is not a MineDrop address gives the qr_invalid message.
        assertFalse(controller.readQr(frame("MineDrop değil")!!))
        shows(app.getString(R.string.qr_invalid))

        // Only the laptop's own QR returns true; it selects that device's target and closes the
        // scanner state.
        assertTrue(controller.readQr(frame(laptop.target().qr())!!))
        assertEquals(laptop.target(), controller.state.value.selectedDevice!!.target)
        assertNull(controller.qrState.value)
    }
}
