/*
 * Shows a padded warning when device discovery is in a problem state. It adds a permission button
 * when the cause is a denied local network permission.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenlefen.minedrop.device.DiscoveryStatus

@Composable
internal fun DiscoveryNotice(status: DiscoveryStatus, onPermission: () -> Unit) {
    // Any other status returns early, so nothing is drawn when discovery is in a state without a
    // message.
    val message = when (status) {
        DiscoveryStatus.PERMISSION_DENIED -> "Yakındaki cihazları bulmak için yerel ağ izni gerekli."
        DiscoveryStatus.NETWORK_UNAVAILABLE -> "Yerel ağ bulunamadı. Wi-Fi veya kablolu ağ bağlantını kontrol et."
        DiscoveryStatus.FAILED -> "Cihaz keşfi başlatılamadı."
        else -> return
    }
    Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        InfoHint(message, true)
        // Only the denied-permission case gets a button, which calls onPermission, the notice's
        // one recovery action.
        if (status == DiscoveryStatus.PERMISSION_DENIED) {
            TextButton(
                onClick = onPermission
            ) { Text("İzin ver") }
        }
    }
}
