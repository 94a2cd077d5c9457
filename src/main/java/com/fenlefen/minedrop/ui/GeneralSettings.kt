/*
 * Draws the settings tab from a published state snapshot and forwards each user action to the
 * actions object. Only the name being typed is held locally, and it is sent only when the save
 * button is pressed. Everything else is read straight from state, so the screen changes only when
 * new state arrives.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The "Ayarlar" tab: this device's name, where received files go and the trusted devices.
 */
@Composable
internal fun GeneralSettings(
    state: GeneralTransferState,
    viewModel: GeneralTransferActions,
    modifier: Modifier = Modifier,
) {
    // Starts again from the saved name whenever the controller publishes a new one.
    var name by rememberSaveable(state.name) { mutableStateOf(state.name) }
    TabColumn(modifier) {
        Section("Cihaz adı") {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Diğer cihazlarda görünen ad") },
            )
            // Enabled only while the typed text differs from the published name, compared exactly
            // as typed. For example, adding a trailing space to "Tab" enables the button.
            MineDropButton("Adı kaydet", { viewModel.saveName(name) }, enabled = name != state.name)
        }
        Section("Alınan dosyalar") {
            MineDropCard(gap = 2.dp) {
                // When a label is present it replaces the raw destination, and the raw value then
                // appears below it. This way the raw value is never shown twice.
                Text(state.destinationLabel ?: state.destination, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                if (state.destinationLabel != null) {
                    Text(state.destination, style = MaterialTheme.typography.bodySmall, color = MineDropColors.secondary)
                }
            }
            // Changing the location is offered only when state marks it editable. Opening it is
            // always offered.
            if (state.destinationEditable) {
                MineDropButton("Konumu değiştir", viewModel::chooseDestination, outlined = true)
            }
            MineDropButton("Alınan dosyaları aç", viewModel::openDestination, outlined = true)
        }
        Section("Güvenilen cihazlar") {
            // The hint shows only for an empty list, and forEach then draws no cards.
            if (state.peers.isEmpty()) {
                Text(
                    "Kodunu karşılaştırdığın cihazlar burada görünür.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MineDropColors.secondary,
                )
            }
            state.peers.forEach { peer ->
                MineDropCard(shaded = false) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AssetIcon(MineDropIcon.Verified)
                        // Weight 1f lets the name take the free width, which pushes the button to
                        // the row's end.
                        Text(peer.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                        // Forgets by identity, not by name, so peers that share a name are told
                        // apart.
                        TextButton(onClick = { viewModel.forget(peer.identity) }) { Text("Unut") }
                    }
                }
            }
        }
    }
}
