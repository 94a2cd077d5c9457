/*
 * Tests the running app end to end under Robolectric. Each test starts MainActivity through the
 * shared launch helper, then drives the controller and polls its state with until, which idles the
 * main looper between checks. A real TransferDevice named "laptop" takes the other side over a
 * loopback socket. NSD registrations and discovery listeners are read back from the NsdManager
 * shadow. After each test, close shuts the controller first and then every device made through
 * device. PickedFiles serves files from the app's cache folder under a content URI, so that
 * addUris gets a picker-style URI.
 */
package com.fenlefen.minedrop.android

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.transfer.ContentManifestBuilder
import com.fenlefen.minedrop.transfer.TransferDevice
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs

/** The app as it starts: MineDropApplication, MainActivity and the controller joined to the engine. */
@RunWith(RobolectricTestRunner::class)
class MineDropAppTest {
    private val app = ApplicationProvider.getApplicationContext<MineDropApplication>()
    /**
     * The shadow records registration and discovery listeners, so tests can read what the
     * controller advertised and whether it is still discovering.
     */
    private val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
    private val preferences = app.getSharedPreferences("minedrop", Context.MODE_PRIVATE)
    /**
     * Read lazily, so this property first takes app.transfers when a test or helper touches it,
     * which happens after start has launched the activity.
     */
    private val controller by lazy { app.transfers }
    /**
     * Every device made through device is kept here, so close can shut each one after the test.
     */
    private val devices = mutableListOf<TransferDevice>()
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun start() {
        // launch returns only once the controller is ready and has a connection address, so each
        // test begins with a listening, advertised controller.
        activity = app.launch()
    }

    @After
    fun close() {
        // The controller is closed on the main thread first, and the devices after it.
        app.close()
        devices.forEach { it.close() }
    }

    private fun until(what: String, condition: () -> Boolean) = app.until(what, condition)

    /**
     * The double bang needs a ready controller, and the cast fails unless the address parses to
     * the Direct form.
     */
    private fun address() = ConnectionTarget.parse(controller.state.value.connectionAddress!!) as ConnectionTarget.Direct

    /** The advertisement registered with NSD under this device's identity hint. */
    private fun registered(): DeviceAdvertisement? {
        // The name and type are built the way the controller registers them, so the shadow can
        // find the listener registered for this service; without a registration the function
        // returns null.
        val service = NsdServiceInfo().apply {
            serviceName = DiscoveryTxt.instanceName(address().identityHint!!)
            serviceType = DiscoveryService.SERVICE_TYPE
        }
        val info = nsd.getRegistrationListener(service)?.let { nsd.getRegisteredServiceInfo(it) } ?: return null
        // Decodes the TXT attributes with the registered port into the advertised name, port and
        // receiving flag.
        return DiscoveryTxt.decode(info.attributes, info.port)
    }

    private fun device(name: String) = TransferDevice(app, name).also { devices += it }

    @Test
    fun appStartsReadyAndStopsInTheBackground() {
        assertTrue(File(app.filesDir, "MineDrop").list()!!.isNotEmpty())
        val endpoint = address().endpoint
        assertEquals("127.0.0.1", endpoint.host)
        // The connect succeeds only while the listener accepts on the advertised port.
        Socket(endpoint.host, endpoint.port).close()
        val advertised = registered()!!
        assertEquals(endpoint.port, advertised.port)
        assertEquals(controller.state.value.name, advertised.name)
        assertTrue(advertised.acceptingTransfers)
        assertFalse(nsd.getDiscoveryListeners(DiscoveryService.SERVICE_TYPE).isNullOrEmpty())

        // Moving the activity into the background must close the listener, clear readiness and the
        // address, and remove the discovery listener.
        activity.pause().stop()
        until("the listener is closed") {
            // A connect that succeeds returns false, so polling goes on; only a refused connection
            // ends the wait.
            try { Socket(endpoint.host, endpoint.port).close(); false } catch (refused: ConnectException) { true }
        }
        assertFalse(controller.state.value.ready)
        assertNull(controller.state.value.connectionAddress)
        assertTrue(nsd.getDiscoveryListeners(DiscoveryService.SERVICE_TYPE).isNullOrEmpty())
    }

    @Test
    fun nameChangesUnlessWorkRunsAndReceivingSwitchIsAdvertised() {
        // The new name must both reach the NSD registration and be stored under "deviceName".
        controller.saveName("Mutfak tableti")
        until("the new name is advertised") { controller.state.value.ready && registered()?.name == "Mutfak tableti" }
        assertEquals("Mutfak tableti", preferences.getString("deviceName", null))

        // Turning receiving off is stored under "receiving" and advertised as acceptingTransfers
        // false.
        controller.receiving(false)
        until("the switch is advertised") { registered()?.acceptingTransfers == false }
        assertFalse(preferences.getBoolean("receiving", true))
        assertFalse(controller.state.value.receiving)

        // a send waiting on the other device's code comparison is running work
        val waiting = CompletableDeferred<Boolean>()
        val laptop = device("laptop")
        // compare suspends on waiting, so the send stays in progress until the test completes it.
        laptop.device.compare = { waiting.await() }
        controller.connect("127.0.0.1:${laptop.device.endpoint.port}")
        controller.addText("Merhaba", link = false)
        until("the text is selected") { controller.state.value.canSend }
        controller.send()
        until("the send runs") { controller.state.value.hasRunningWork }
        // With hasRunningWork true, saveName sets an error and the name stays at the last saved
        // value.
        controller.saveName("Salon")
        until("the change is refused") { controller.state.value.error != null }
        assertEquals("Mutfak tableti", controller.state.value.name)
        // Completing with false answers the laptop's pending comparison, so the send can end
        // before close runs.
        waiting.complete(false)
    }

    @Test
    fun sendsTheSelectedFileAndReceivesAnAcceptedOne() {
        val received: Path = ReceivedFiles.root(app)
        // Gives the received folder's StatFs a count of 1 shl 30 blocks, with 1 shl 29 of them
        // free and available.
        ShadowStatFs.registerStats(received.toFile(), 1 shl 30, 1 shl 29, 1 shl 29)
        val laptop = device("laptop")
        // both devices confirm the code shown on the other
        val laptopCode = AtomicReference<String>()
        // The laptop records the code it was shown and accepts it; the test then checks that this
        // code matches the one on the phone.
        laptop.device.compare = { laptopCode.set(it.code); true }
        controller.connect("127.0.0.1:${laptop.device.endpoint.port}")

        // a file picked from another app's documents
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        // Written into cacheDir, the folder where PickedFiles.file looks up the URI's last
        // segment.
        Files.write(app.cacheDir.toPath().resolve("notlar.txt"), "Alışveriş listesi".encodeToByteArray())
        controller.addUris(listOf(Uri.parse("content://picked/notlar.txt")))
        until("the file is selected") { controller.state.value.canSend }
        controller.send()
        until("the code is shown") { controller.state.value.identity != null }
        val prompt = controller.state.value.identity!!
        until("the laptop compares") { laptopCode.get() != null }
        assertEquals(laptopCode.get(), prompt.code)
        // The phone confirms the code only after both sides show the same one; the laptop is
        // offered the file only after that.
        controller.confirmIdentity(prompt.id, true)
        until("the laptop is offered the file") { laptop.coordinator.incoming.value != null }
        val offer = laptop.coordinator.incoming.value!!
        // accept is given the id of a job built from the offer's manifest and sender.
        runBlocking { laptop.coordinator.accept(TransferJob.incoming(offer.manifest, offer.sender).id) }
        until("the laptop has the file") { laptop.coordinator.jobs.value.singleOrNull()?.terminal == true }
        val got = laptop.coordinator.jobs.value.single()
        assertEquals(TransferJobState.COMPLETED, got.state)
        // savedPath is relative, so it is resolved against the laptop's received folder.
        assertEquals("Alışveriş listesi", Files.readString(laptop.received.resolve(got.results.single().savedPath!!)))
        until("the send is listed completed") { controller.state.value.jobs.singleOrNull()?.job?.state == TransferJobState.COMPLETED }

        // the laptop sends a file back; the app offers it and accepts it into the received folder
        val photo = Files.write(Files.createTempDirectory("laptop").resolve("tatil.jpg"), ByteArray(50_000) { it.toByte() })
        val content = ContentManifestBuilder().apply { include(runBlocking { laptop.files.prepare(listOf(photo)) }) }.build()
        // The laptop sends to this phone's own endpoint and identity hint, with "Telefon" as the
        // name.
        runBlocking { laptop.coordinator.enqueue(content, ConnectionTarget.Direct(address().endpoint, "Telefon", address().identityHint), "Telefon") }
        until("the offer is shown") { controller.state.value.incoming != null }
        val incoming = controller.state.value.incoming!!
        assertEquals(listOf("tatil.jpg"), incoming.names)
        controller.accept(incoming.jobId)
        until("the file is received") {
            controller.state.value.jobs.any { it.job.id == incoming.jobId && it.job.state == TransferJobState.COMPLETED }
        }
        val row = controller.state.value.jobs.single { it.job.id == incoming.jobId }
        // savedPath is resolved against the row's destination, and the result must lie under the
        // received root.
        val saved = Paths.get(row.destination!!).resolve(row.job.results.single().savedPath!!)
        assertTrue(saved.startsWith(received))
        assertTrue(Files.readAllBytes(saved).contentEquals(Files.readAllBytes(photo)))
    }
}

/** Another app's documents as a picker hands them over: files of its cache folder, read-only. */
class PickedFiles : ContentProvider() {
    /**
     * The file is named by the URI's last path segment inside the provider's cache folder; a null
     * context or segment throws.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)

    override fun onCreate() = true

    /**
     * Projection, selection and order are ignored; the result is always one row with the file's
     * name and length.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(file(uri).name, file(uri).length()))
        }

    /**
     * The requested mode is ignored, and the file always opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "text/plain"
    /**
     * Every write is refused: insert answers null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
