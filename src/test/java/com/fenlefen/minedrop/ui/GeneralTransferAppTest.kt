/*
 * Drives the real main screen under Robolectric. app.launch starts MainActivity, the empty compose
 * rule attaches to the hierarchy it sets up, and assertions read both the displayed text and the
 * application's transfer controller state. Peers are TransferDevice instances in the same process,
 * listening on loopback. Nearby discovery is simulated through Robolectric's shadow NsdManager,
 * whose registered listeners the test calls as the system would. Labels are matched as literal
 * Turkish strings, so a change to the UI text must be made here as well, and each wait goes
 * through app.until with a description of what it waits for.
 */
package com.fenlefen.minedrop.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenlefen.minedrop.android.MainActivity
import com.fenlefen.minedrop.android.MineDropApplication
import com.fenlefen.minedrop.android.close
import com.fenlefen.minedrop.android.launch
import com.fenlefen.minedrop.android.until
import com.fenlefen.minedrop.android.PickedFiles
import com.fenlefen.minedrop.android.ReceivedFiles
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.transfer.ContentManifestBuilder
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDevice
import com.fenlefen.minedrop.transfer.TransferJobState
import java.net.InetAddress
import java.nio.file.Files
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs

/** The main screen as the app starts it: MainActivity, GeneralTransferApp and the real controller. */
@RunWith(RobolectricTestRunner::class)
class GeneralTransferAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MineDropApplication>()
    private val controller by lazy { app.transfers }
    private val devices = mutableListOf<TransferDevice>()
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun start() {
        activity = app.launch()
    }

    @After
    fun close() {
        app.close()
        devices.forEach { it.close() }
    }

    private fun until(what: String, condition: () -> Boolean) = app.until(what, condition)

    private fun laptop() = TransferDevice(app, "laptop").also { devices += it }

    /**
     * Scrolling first brings a node that lies below the visible area into view before it is
     * clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun threeTabsShowAndSwitch() {
        // The controller's own device name is shown on the first tab.
        compose.onNodeWithText(controller.state.value.name).assertIsDisplayed()
        compose.onNodeWithText("Hazır").assertIsDisplayed()
        compose.onNodeWithText("Geçmiş").performClick()
        compose.onNodeWithText("Henüz biten aktarım yok.").assertIsDisplayed()
        // Switching tabs removes the first tab's content from the tree instead of only hiding it.
        compose.onNodeWithText("Hazır").assertDoesNotExist()
        compose.onNodeWithText("Ayarlar").performClick()
        compose.onNodeWithText("Dosyalar · MineDrop · Alınanlar").assertIsDisplayed()
        compose.onNodeWithText("Alınan dosyaları aç").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Gönder / Al").performClick()
        compose.onNodeWithText("Hazır").assertIsDisplayed()
    }

    @Test
    fun sendsAFileToTheSelectedNearbyDevice() {
        val laptop = laptop()
        // the laptop is found through NSD at its loopback endpoint
        val advertisement = DeviceAdvertisement(
            "laptop", DiscoveryTxt.identityHint(laptop.device.identity), laptop.device.endpoint.port, setOf(2),
            TransferContentKind.entries.toSet(), true,
        )
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply {
            serviceName = DiscoveryTxt.instanceName(advertisement.identityHint)
            serviceType = DiscoveryService.SERVICE_TYPE
        }
        // answers the discovery's [count]th request to resolve the laptop, as NSD would
        fun resolve(count: Int) {
            until("the laptop is resolved") { (nsd.getResolveListeners(service)?.size ?: 0) >= count }
            nsd.getResolveListeners(service)!![count - 1].onServiceResolved(NsdServiceInfo().apply {
                serviceName = service.serviceName
                serviceType = service.serviceType
                host = InetAddress.getByName("127.0.0.1")
                port = advertisement.port
                // TXT values are encoded as bytes and set back as strings, since setAttribute
                // takes a String.
                DiscoveryTxt.encode(advertisement).forEach { (key, value) -> setAttribute(key, value.decodeToString()) }
            })
        }
        // Exactly one discovery listener must be registered for the service type. Reporting the
        // service to it starts the first resolve.
        nsd.getDiscoveryListeners(DiscoveryService.SERVICE_TYPE)!!.single().onServiceFound(service)
        resolve(1)
        until("the laptop is listed") { controller.state.value.discovery.devices.isNotEmpty() }
        click("laptop")
        compose.onNodeWithText("Seçili · Alıma açık").assertIsSelected()

        // "Dosya" opens the system picker, which hands back a file of another app
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        Files.write(app.cacheDir.toPath().resolve("notlar.txt"), "Alışveriş listesi".encodeToByteArray())
        click("Dosya")
        // The shadow records the picker intent instead of starting it, and receiveResult hands the
        // activity the picked URI.
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/notlar.txt")))
        until("the file is selected") { controller.state.value.canSend }
        compose.onNodeWithText("notlar.txt").performScrollTo().assertIsDisplayed()

        compose.onNodeWithText("Gönder").performScrollTo().assertIsEnabled().performClick()
        // Sending resolves the laptop again, so the second resolve request must be answered.
        resolve(2)
        // the job waits for this device's code comparison, whose prompt is open over the tab
        until("the send waits for the code") {
            controller.state.value.active.singleOrNull()?.job?.state == TransferJobState.AWAITING_VERIFICATION
        }
        compose.onNodeWithText("Gönderim · laptop").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Kod karşılaştırması bekleniyor").assertIsDisplayed()
    }

    @Test
    fun codeAndOfferDialogsAnswerTheController() {
        val laptop = laptop()
        // Without stats, StatFs reports no space under Robolectric. The app's received-files root
        // is given plenty of space.
        ShadowStatFs.registerStats(ReceivedFiles.root(app).toFile(), 1 shl 30, 1 shl 29, 1 shl 29)
        // The laptop dials the app at the address the app itself publishes.
        val own = ConnectionTarget.parse(controller.state.value.connectionAddress!!) as ConnectionTarget.Direct
        val photo = Files.write(Files.createTempDirectory("laptop").resolve("tatil.jpg"), ByteArray(50_000) { it.toByte() })
        // Each call prepares the same photo on the laptop and offers it to the app under the name
        // "Telefon".
        fun offer() = runBlocking {
            val content = ContentManifestBuilder().apply { include(laptop.files.prepare(listOf(photo))) }.build()
            laptop.coordinator.enqueue(content, own, "Telefon")
        }

        offer()
        // Both prompts must be up before either is answered.
        until("both devices show the code") { controller.state.value.identity != null && laptop.coordinator.verification.value != null }
        val prompt = controller.state.value.identity!!
        val laptopPrompt = laptop.coordinator.verification.value!!
        compose.onNodeWithText("${prompt.name} cihazında aynı kodun göründüğünü kontrol et.").assertIsDisplayed()
        compose.onNodeWithText(laptopPrompt.challenge.code).assertIsDisplayed()
        compose.onNodeWithText("Kodlar aynı").performClick()
        // The app confirms through its dialog button, while the laptop confirms through its
        // coordinator.
        runBlocking { laptop.coordinator.confirmIdentity(laptopPrompt.id, true) }

        until("the offer is shown") { controller.state.value.incoming != null }
        // 50_000 bytes is shown as "50,0 KB", which is 50_000 / 1000 with a decimal comma.
        // 1024-based units would give 48,8.
        compose.onNodeWithText("${controller.state.value.incoming!!.name} sana 1 öğe göndermek istiyor · 50,0 KB").assertIsDisplayed()
        compose.onNodeWithText("tatil.jpg").assertIsDisplayed()
        compose.onNodeWithText("Kabul et").performClick()
        until("the photo is received") { controller.state.value.jobs.any { it.job.state == TransferJobState.COMPLETED } }

        // the laptop is trusted now: its next offer comes without a code, and is refused
        offer()
        until("the second offer is shown") { controller.state.value.incoming != null }
        // Refusing in the dialog must end the laptop's job as REJECTED.
        compose.onNodeWithText("Reddet").performClick()
        until("the laptop's offer is refused") { laptop.coordinator.jobs.value.any { it.state == TransferJobState.REJECTED } }
    }

    @Test
    fun anAddressThatDoesNotParseShowsAnError() {
        // The text field is found by its set-text action. "laptop:yok" has a port that is not a
        // number.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("laptop:yok")
        click("Bağlan")
        until("the error is set") { controller.state.value.error != null }
        compose.onNodeWithText("İşlem tamamlanamadı. Seçimi ve cihaz bağlantısını kontrol et.").assertIsDisplayed()
        // Dismissing the dialog must clear the controller's error.
        compose.onNodeWithText("Kapat").performClick()
        until("the error is dismissed") { controller.state.value.error == null }
    }
}
