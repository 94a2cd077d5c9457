/*
 * Draws the send and receive tab from one state snapshot and routes every action to the actions
 * object. Only two values live here, both saveable: the typed address, and whether the text-entry
 * dialog is open. Picking the text choice opens that dialog, and adding or dismissing closes it.
 * Every other section reads from state and writes through actions. The helpers below turn
 * discovery, access and job data into labels, selection rows and active-job cards.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.transfer.ContentAccessFailure
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState

/**
 * The "Gönder / Al" tab: this device, the receivers to pick from, what to send and the transfers
 * under way.
 */
@Composable
internal fun TransferHome(
    state: GeneralTransferState,
    viewModel: GeneralTransferActions,
    modifier: Modifier = Modifier,
) {
    // Kept across configuration changes, and not cleared after connecting.
    var address by rememberSaveable { mutableStateOf("") }
    // True while the text-entry dialog is shown. Only the text choice sets it.
    var writing by rememberSaveable { mutableStateOf(false) }
    TabColumn(modifier) {
        Section("Bu cihaz") {
            MineDropCard {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AssetIcon(MineDropIcon.Phone)
                    Column(Modifier.weight(1f)) {
                        Text(state.name, style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (state.ready) "Hazır" else "Hazırlanıyor…",
                            style = MaterialTheme.typography.bodySmall,
                            color = MineDropColors.secondary,
                        )
                    }
                }
                // The whole row is the switch, as in MediaRow.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(state.receiving, role = Role.Switch, onValueChange = viewModel::receiving),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Aktarım almaya açık", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // A null onCheckedChange leaves taps to the row, so each tap toggles once.
                    Switch(checked = state.receiving, onCheckedChange = null)
                }
            }
        }
        // The notice receives the discovery status. Its permission action calls the same refresh
        // as the refresh button.
        DiscoveryNotice(state.discovery.status, onPermission = viewModel::refresh)
        Section("Yakındaki cihazlar") {
            // Only a Nearby target can mark a card. For any other target chosen is null, and no
            // card is selected.
            val chosen = (state.selectedDevice?.target as? ConnectionTarget.Nearby)?.serviceId
            state.discovery.devices.forEach { device ->
                val selected = device.serviceId == chosen
                // Tapping a card selects it by serviceId, even if it is already the chosen one.
                Box(Modifier.selectable(selected, onClick = { viewModel.selectDevice(device.serviceId) })) {
                    DeviceCard(device.advertisement.name, deviceDetail(device, selected))
                }
            }
            // The searching text shows only for STARTING or SEARCHING. Any other status with no
            // devices reads as none found.
            if (state.discovery.devices.isEmpty()) {
                val searching = state.discovery.status == DiscoveryStatus.STARTING ||
                    state.discovery.status == DiscoveryStatus.SEARCHING
                Text(
                    if (searching) "Cihazlar aranıyor…" else "Yakında cihaz bulunamadı.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MineDropColors.secondary,
                )
            }
            QuietButton("Yenile", viewModel::refresh)
        }
        Section("Adresle bağlan") {
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = monoStyle(),
                label = { Text("Adres veya bağlantı kodu") },
            )
            // Enabled once the text holds a non-blank character. The text is passed as typed,
            // without trimming.
            MineDropButton("Bağlan", { viewModel.connect(address) }, enabled = address.isNotBlank(), outlined = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // false asks for the current QR code, while the legacy button below passes true.
                MineDropButton("QR kodumu göster", { viewModel.showQr(false) }, Modifier.weight(1f), outlined = true)
                MineDropButton("QR kodu tara", viewModel::scanQr, Modifier.weight(1f), outlined = true)
            }
            // Offered only when the actions object reports legacy QR support.
            if (viewModel.supportsLegacyQr) QuietButton("Eski sürüm QR kodu", { viewModel.showQr(true) })
        }
        Section("Gönderilecekler") {
            // Choices are laid out two per row in declaration order. An odd count leaves one
            // button alone in the last row.
            ContentChoice.entries.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pair.forEach { choice ->
                        MineDropButton(
                            choice.label,
                            {
                                // chooseContent is called first for every choice, text included,
                                // before the dialog flag is set.
                                viewModel.chooseContent(choice)
                                // Text has no system picker: it is typed here.
                                if (choice == ContentChoice.TEXT) writing = true
                            },
                            Modifier.weight(1f),
                            outlined = true,
                        )
                    }
                }
            }
            // No progress value is given, so the bar is indeterminate while a selection is
            // prepared.
            if (state.selectionBusy) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MineDropColors.accent,
                    trackColor = MineDropColors.accentLight,
                )
            }
            if (state.selections.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SummaryStat(formatCount(state.itemCount), "öğe", Modifier.weight(1f))
                    // Without every size known, the known part is shown as a lower bound.
                    SummaryStat(state.totalBytes?.let(::formatBytes) ?: "${formatBytes(state.knownBytes)}+", "boyut", Modifier.weight(1f))
                }
                // Each selection gets its own card with a remove button.
                state.selections.forEach { SelectionRow(it, viewModel) }
                QuietButton("Tümünü kaldır", viewModel::clearSelection)
            }
            if (state.unavailable.isNotEmpty()) {
                // After the heading, each unavailable item gets its own line: its name, a
                // separator and the reason.
                InfoHint(
                    state.unavailable.joinToString("\n", "Bazı öğelere erişilemiyor:\n") {
                        "${it.name} · ${accessMessage(it.reason)}"
                    },
                    error = true,
                )
                // Offered only while some items are unavailable.
                MineDropButton("Erişilebilenlerle devam et", viewModel::continueAvailable, outlined = true)
            }
            // Shows the selected device's name whatever kind of target it has.
            Text(
                state.selectedDevice?.let { "Alıcı: ${it.name}" } ?: "Alıcı seçilmedi.",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
            // Whether sending is allowed is decided by state.canSend, not here.
            MineDropButton("Gönder", viewModel::send, enabled = state.canSend)
        }
        // The section is left out entirely when nothing is active.
        if (state.active.isNotEmpty()) {
            Section("Süren aktarımlar") {
                state.active.forEach { ActiveJob(it, viewModel) }
            }
        }
    }
    // Composed outside the tab column, so the dialog is not part of the scrolling content.
    if (writing) {
        TextEntryDialog(
            onAdd = { value, link ->
                viewModel.addText(value, link)
                writing = false
            },
            onDismiss = { writing = false },
        )
    }
}

/**
 * Example: an advertisement with versions [1] reads as needing an update even if it accepts
 * transfers, because the version check comes first. A selected card gets the extra prefix.
 */
private fun deviceDetail(device: DiscoveredDevice, selected: Boolean): String {
    val availability = when {
        2 !in device.advertisement.versions -> "MineDrop güncellemesi gerekli"
        !device.advertisement.acceptingTransfers -> "Alımı kapalı"
        else -> "Alıma açık"
    }
    return if (selected) "Seçili · $availability" else availability
}

/**
 * Used as an expression, the when must cover every ContentAccessFailure value, so adding a value
 * fails to compile until it gets a message.
 */
private fun accessMessage(reason: ContentAccessFailure): String = when (reason) {
    ContentAccessFailure.UNAVAILABLE -> "bulunamadı"
    ContentAccessFailure.ACCESS_REVOKED -> "erişim izni kalmadı"
    ContentAccessFailure.SOURCE_CHANGED -> "kaynak değişmiş"
    ContentAccessFailure.IO_ERROR -> "okunamadı"
}

@Composable
private fun SelectionRow(selection: SelectedContent, viewModel: GeneralTransferActions) {
    val manifest = selection.manifest
    MineDropCard(shaded = false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Top-level paths are joined with commas and cut off after two lines.
                Text(
                    manifest.entries.filter { it.id in manifest.rootIds }.joinToString { it.relativePath },
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shows knownBytes with no plus sign, unlike the summary above.
                Text(
                    "${formatCount(manifest.entries.size)} öğe · ${formatBytes(manifest.knownBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MineDropColors.secondary,
                )
            }
            // Removed by the manifest's transfer id.
            TextButton(onClick = { viewModel.removeSelection(manifest.transferId) }) { Text("Kaldır") }
        }
    }
}

/**
 * Any direction other than SEND is labelled as a receive.
 */
internal fun directionLabel(job: TransferJob): String =
    if (job.direction == TransferDirection.SEND) "Gönderim" else "Alım"

@Composable
private fun ActiveJob(item: GeneralJob, viewModel: GeneralTransferActions) {
    val job = item.job
    MineDropCard(shaded = false) {
        Text("${directionLabel(job)} · ${item.deviceName}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        Text(jobStatus(job), style = MaterialTheme.typography.bodySmall, color = MineDropColors.secondary)
        val total = job.manifest.totalBytes
        // Requiring a total above zero avoids dividing by zero. For example, 25 of 100 bytes fills
        // the bar to 0.25.
        if (total != null && total > 0) {
            LinearProgressIndicator(
                progress = { job.progress.bytes.toFloat() / total },
                modifier = Modifier.fillMaxWidth(),
                color = MineDropColors.accent,
                trackColor = MineDropColors.accentLight,
            )
            Text(
                "${formatBytes(job.progress.bytes)} / ${formatBytes(total)}",
                style = MaterialTheme.typography.bodySmall,
                color = MineDropColors.secondary,
            )
        } else {
            // Without a usable byte total, progress is counted in items, for example 3 / 10.
            Text(
                "${formatCount(job.progress.processedItems)} / ${formatCount(job.manifest.entries.size)} öğe",
                style = MaterialTheme.typography.bodySmall,
                color = MineDropColors.secondary,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only PAUSED offers resume. Every other state offers pause.
            if (job.state == TransferJobState.PAUSED) {
                MineDropButton("Devam et", { viewModel.resume(job.id) }, Modifier.weight(1f), outlined = true)
            } else {
                MineDropButton("Duraklat", { viewModel.pause(job.id) }, Modifier.weight(1f), outlined = true)
            }
            // Cancel is offered in every state.
            MineDropButton("İptal", { viewModel.cancel(job.id) }, Modifier.weight(1f), outlined = true)
        }
    }
}

@Composable
private fun TextEntryDialog(onAdd: (String, Boolean) -> Unit, onDismiss: () -> Unit) {
    // The text and the link flag are saveable, so typing survives configuration changes while the
    // dialog is open.
    var value by rememberSaveable { mutableStateOf("") }
    var link by rememberSaveable { mutableStateOf(false) }
    // Passing onDismiss lets Back or an outside tap close this dialog, unlike the controller's
    // prompts.
    PromptDialog(ContentChoice.TEXT.label, onDismiss) {
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp),
            label = { Text("Gönderilecek metin") },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(link, role = Role.Switch, onValueChange = { link = it }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Bağlantı olarak gönder", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = link, onCheckedChange = null)
        }
        // Enabled for any non-empty text, including whitespace only. The caller's onAdd also
        // closes the dialog.
        MineDropButton("Ekle", { onAdd(value, link) }, enabled = value.isNotEmpty())
        QuietButton("Vazgeç", onDismiss)
    }
}
