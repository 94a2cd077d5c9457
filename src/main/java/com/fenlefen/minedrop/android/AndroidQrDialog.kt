/*
 * Shows a dialog that either displays the device address as a QR code or scans one with the
 * camera, chosen by request.mode. In show mode the address is encoded into a bitmap on a
 * background dispatcher, and a copy button puts the same address on the clipboard. In scan mode,
 * CameraContent tracks the camera permission, asks for it once, and while it is granted drives an
 * AndroidQrCamera bound to a single remembered PreviewView. Scanned text goes to onCode, and
 * request.error is printed under the scan content.
 */
package com.fenlefen.minedrop.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.fenlefen.minedrop.ui.MineDropColors
import com.fenlefen.minedrop.ui.MineDropTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
internal fun AndroidQrDialog(
    activity: ComponentActivity,
    request: AndroidQrState,
    address: String?,
    dismiss: () -> Unit,
    onCode: (String) -> Boolean,
) {
    MineDropTheme {
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(if (request.mode == AndroidQrMode.SHOW) R.string.qr_show else R.string.qr_scan)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (request.mode == AndroidQrMode.SHOW) {
                        // Keying on address throws away the remembered failure flag and bitmap
                        // when the address changes, so produceState restarts and an old code is
                        // never shown for a new address.
                        key(address) {
                            var failed by remember { mutableStateOf(false) }
                            // Encode the QR off the main thread; a failure only flips the hint text
                            val image by produceState<Bitmap?>(null) {
                                try {
                                    // A null address leaves image null without encoding, and the
                                    // hint below then reports that the code is not ready.
                                    value = address?.let { withContext(Dispatchers.Default) { AndroidQrCode.encode(it) } }
                                } catch (error: CancellationException) {
                                    // Cancellation is rethrown so that leaving composition or an
                                    // address change ends the coroutine instead of being logged
                                    // and shown as a render failure.
                                    throw error
                                } catch (error: Exception) {
                                    Log.w("MineDropQr", "Connection QR could not render", error)
                                    failed = true
                                }
                            }
                            // Image stays null while encoding is running and after a failure, so
                            // in those cases only the text is shown.
                            image?.let {
                                Image(
                                    it.asImageBitmap(),
                                    contentDescription = stringResource(R.string.qr_image),
                                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(Color.White),
                                    filterQuality = FilterQuality.None,
                                )
                            }
                            // While encoding is still running, the ready hint already shows,
                            // because only a null address or a caught failure selects the
                            // not-ready text.
                            Text(stringResource(if (address != null && !failed) R.string.qr_show_hint else R.string.qr_not_ready))
                        }
                    } else {
                        CameraContent(activity, request, onCode)
                    }
                }
            },
            confirmButton = { TextButton(dismiss) { Text(stringResource(R.string.qr_close)) } },
            dismissButton = {
                if (request.mode == AndroidQrMode.SHOW && address != null) {
                    // checkNotNull turns a missing clipboard service into an exception instead of
                    // a silent no-op.
                    val copy = { checkNotNull(activity.getSystemService(ClipboardManager::class.java))
                        .setPrimaryClip(ClipData.newPlainText("MineDrop", address)) }
                    TextButton(copy) { Text(stringResource(R.string.qr_copy_address)) }
                }
            },
            containerColor = MineDropColors.surface,
        )
    }
}

@Composable
private fun CameraContent(activity: ComponentActivity, request: AndroidQrState, onCode: (String) -> Boolean) {
    var permitted by remember { mutableStateOf(activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    // rememberSaveable keeps this flag across configuration changes, so rotating the screen does
    // not trigger the automatic prompt again.
    var asked by rememberSaveable { mutableStateOf(false) }
    var previewError by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    // The permission result writes straight into permitted, which switches between the preview and
    // the permission prompt.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permitted = it }
    // The camera callback reads the latest onCode through this state, so a new lambda from the
    // caller does not restart the camera effect.
    val latestOnCode by rememberUpdatedState(onCode)
    // Re-read the camera permission every time the activity resumes
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permitted = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            }
        }
        activity.lifecycle.addObserver(observer)
        // The observer is removed on dispose so a closed dialog no longer writes permission state.
        onDispose { activity.lifecycle.removeObserver(observer) }
    }
    // Ask for the camera only once automatically
    LaunchedEffect(Unit) { if (!permitted && !asked) { asked = true; launcher.launch(Manifest.permission.CAMERA) } }
    if (permitted) {
        // The PreviewView is created once and handed back by the AndroidView factory, so every
        // scanner restart attaches to the same view.
        val preview = remember {
            PreviewView(activity).apply {
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FIT_CENTER
            }
        }
        AndroidView(factory = { preview }, modifier = Modifier.fillMaxWidth().height(260.dp))
        // Bumping retry restarts the camera after an error
        DisposableEffect(activity, preview, retry) {
            // The error flag is cleared before each new scanner, so a retry hides the message
            // until the camera fails again.
            previewError = false
            val scanner = AndroidQrCamera(activity, preview, { latestOnCode(it) }, { previewError = true })
            // Disposing closes the scanner whenever activity, preview or retry changes, so the old
            // camera session ends before the next one starts.
            onDispose { scanner.close() }
        }
        Text(stringResource(if (previewError) R.string.qr_camera_unavailable else R.string.qr_scan_hint))
        if (previewError) TextButton({ retry++ }) { Text(stringResource(R.string.qr_retry)) }
    } else {
        Text(stringResource(R.string.qr_camera_permission))
        // After the permission has been denied, Android may refuse without showing a prompt, which
        // is why a link to the settings screen is also offered.
        TextButton({ launcher.launch(Manifest.permission.CAMERA) }) { Text(stringResource(R.string.qr_allow_camera)) }
        TextButton({
            // After the user returns from app settings, the ON_RESUME observer re-reads the grant
            // and the preview appears.
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
        }) { Text(stringResource(R.string.qr_settings)) }
    }
    // The request error is shown in both permission states.
    request.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
