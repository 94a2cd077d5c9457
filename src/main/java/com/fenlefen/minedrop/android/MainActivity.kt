/*
 * Hosts the Compose transfer screen and connects the application-wide transfer controller to
 * Android facilities. In onCreate it installs callbacks on the controller, so that when the
 * controller asks for a picker, a permission, a viewer or a link, the activity performs it through
 * activity-result launchers or intents. The results flow back through addUris, notificationsDenied
 * or openFile. Lifecycle hooks report foreground and background to the controller, and incoming
 * send intents are forwarded to it while a counter resets the composed screen.
 */
package com.fenlefen.minedrop.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.fenlefen.minedrop.device.AndroidDiscoveryService
import com.fenlefen.minedrop.transfer.newTransferId
import com.fenlefen.minedrop.ui.ContentChoice
import com.fenlefen.minedrop.ui.GeneralTransferApp

class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the application is read only after the activity is attached; the controller belongs
     * to the application and outlives this activity.
     */
    private val controller by lazy { (application as MineDropApplication).transfers }
    /**
     * Compose state used as the key around the transfer screen; each increment in receiveShare
     * discards the screen's remembered state.
     */
    private var shareScreen by mutableIntStateOf(0)
    /**
     * True only between onStart and onStop, so startTransfers does nothing while the activity is
     * stopped.
     */
    private var foreground = false
    /**
     * Launchers are field initializers because registration must happen before the activity
     * starts; the grant result is ignored and startTransfers runs either way.
     */
    private val permission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            startTransfers()
        }

    private val notifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
            if (!allowed) controller.notificationsDenied()
        }
    /**
     * A cancelled picker yields an empty list, which is passed to addUris as is.
     */
    private val files =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
            controller.addUris(it)
        }
    /**
     * The tree picker returns null on cancel, hence the guard.
     */
    private val folder =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) controller.addUris(listOf(uri), folder = true)
        }
    private val media =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
            controller.addUris(it, media = true)
        }
    /**
     * Handles the document picked from openReceived; a cancelled picker or a missing URI is
     * ignored, and a missing type falls back to a generic binary type.
     */
    private val received =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val uri = result.data?.data ?: return@registerForActivityResult
            openFile(uri, contentResolver.getType(uri) ?: "application/octet-stream")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh launch, so recreation after a configuration change does not deliver the
        // same share again.
        if (savedInstanceState == null) receiveShare(intent)
        controller.onChooseContent = { choice ->
            when (choice) {
                ContentChoice.FILES -> files.launch(arrayOf("*/*"))
                ContentChoice.FOLDER -> folder.launch(null)
                ContentChoice.MEDIA ->
                    media.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                    )
                // Text needs no picker, so nothing is launched.
                ContentChoice.TEXT -> Unit
            }
        }
        controller.onRequestNetwork = ::requestLocalNetwork
        // Asks only on API 33 or later, only when not yet granted, and only once, as tracked by
        // the notificationsAsked preference.
        controller.onRequestNotifications = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !getPreferences(MODE_PRIVATE).getBoolean("notificationsAsked", false)
            ) {
                getPreferences(MODE_PRIVATE).edit().putBoolean("notificationsAsked", true).apply()
                notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Opens the system document picker positioned at the root of the ReceivedFiles provider.
        controller.onOpenReceived = {
            val uri = DocumentsContract.buildDocumentUri(ReceivedFiles.authority(this), ReceivedFiles.ROOT)
            openReceived(uri)
        }
        controller.onOpenFile = ::openFile
        controller.onOpenLink = { address -> open(Intent(Intent.ACTION_VIEW, Uri.parse(address))) }
        setContent {
            val state by controller.state.collectAsState()
            val qr by controller.qrState.collectAsState()
            // Each incoming share starts the transfer screen afresh.
            key(shareScreen) {
                GeneralTransferApp(state, controller, Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing))
            }
            qr?.let {
                // Shown while qrState is non-null; dismissing the dialog or reading a code reports
                // back to the controller.
                AndroidQrDialog(this, it, state.connectionAddress, controller::dismissQr, controller::readQr)
            }
        }
        // On API 37 or later, prompts on its own only if the permission is missing and no earlier
        // request was recorded.
        if (Build.VERSION.SDK_INT >= 37 &&
            !AndroidDiscoveryService.hasLocalNetworkPermission(this) &&
            !getPreferences(MODE_PRIVATE).getBoolean("localNetworkAsked", false)
        ) {
            requestLocalNetwork()
        }
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        startTransfers()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        receiveShare(intent)
    }

    private fun receiveShare(intent: Intent) {
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return
        shareScreen += 1
        // Passes a copy of the intent together with a fresh transfer id.
        controller.receiveShare(Intent(intent), newTransferId())
    }

    override fun onResume() {
        super.onResume()
        startTransfers()
    }

    override fun onStop() {
        foreground = false
        // A configuration change does not count as leaving the app, so the controller is not
        // backgrounded.
        if (!isChangingConfigurations) controller.background()
        super.onStop()
    }

    override fun onDestroy() {
        // Callbacks are cleared only when the activity ends for good, so the long-lived controller
        // keeps no references to this instance.
        if (!isChangingConfigurations) {
            controller.onChooseContent = null
            controller.onRequestNetwork = null
            controller.onOpenReceived = null
            controller.onOpenFile = null
            controller.onOpenLink = null
            controller.onRequestNotifications = null
        }
        super.onDestroy()
    }

    private fun startTransfers() {
        if (!foreground) return
        controller.foreground()
    }

    private fun openReceived(uri: Uri) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        received.launch(intent)
    }

    private fun openFile(uri: Uri, mime: String) {
        // Directories cannot go to ACTION_VIEW, so they open in the document picker instead.
        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
            openReceived(uri)
            return
        }
        // The read grant lets the chosen viewer read the content URI.
        open(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private fun open(intent: Intent) {
        // Covers cases such as no installed app handling the intent: the failure is logged and an
        // error is shown instead of crashing.
        try {
            startActivity(intent)
        } catch (failure: Exception) {
            Log.w("MineDropTransfer", "Content could not open", failure)
            controller.showError("İçerik açılamadı. Uygun uygulamayı ve erişim iznini kontrol et.")
        }
    }

    /**
     * Does nothing below API 37. Once a request has been made and the platform reports that no
     * rationale should be shown, a new dialog may not appear, so the app's settings page is opened
     * instead.
     */
    private fun requestLocalNetwork() {
        if (Build.VERSION.SDK_INT < 37) return
        val preferences = getPreferences(MODE_PRIVATE)
        if (preferences.getBoolean("localNetworkAsked", false) &&
            !shouldShowRequestPermissionRationale("android.permission.ACCESS_LOCAL_NETWORK")
        ) {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
            return
        }
        // The flag is saved before launching, so both this method and onCreate see that a request
        // was already made.
        preferences.edit().putBoolean("localNetworkAsked", true).apply()
        permission.launch("android.permission.ACCESS_LOCAL_NETWORK")
    }
}
