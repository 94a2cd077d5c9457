/*
 * Lays out the app's single screen around one published state and one actions object. Only the
 * selected tab is kept locally, in saveable state. Everything else comes from state, and every
 * button hands its event to the actions object instead of changing anything itself. The tab body
 * gets the height left between the header, banners and navigation bar. The prompt dialogs are
 * composed after the surface whenever their state field is set, so more than one can be open at
 * once.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * The whole screen: the three tabs, the error and notice banners above them, and the prompts that
 * the controller raises over whichever tab is open.
 */
@Composable
internal fun GeneralTransferApp(
    state: GeneralTransferState,
    viewModel: GeneralTransferActions,
    modifier: Modifier = Modifier,
) {
    MineDropTheme {
        // Saveable, so the open tab survives configuration changes. It starts on TRANSFER.
        var tab by rememberSaveable { mutableStateOf(GeneralTab.TRANSFER) }
        Surface(modifier = modifier, color = MineDropColors.background) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AssetIcon(MineDropIcon.TransferLarge)
                    Text(ProductInfo.name, style = MaterialTheme.typography.headlineSmall)
                }
                // The error banner comes before the notice, and each is dismissed through its own
                // action.
                state.error?.let { Banner(it, error = true, onDismiss = viewModel::dismissError) }
                state.notice?.let { Banner(it, error = false, onDismiss = viewModel::dismissNotice) }
                // Weight 1f bounds the tab's height, so TabColumn's fillMaxSize and scrolling fit
                // between the banners and the navigation bar.
                Box(Modifier.weight(1f)) {
                    when (tab) {
                        GeneralTab.TRANSFER -> TransferHome(state, viewModel)
                        GeneralTab.HISTORY -> TransferHistory(state, viewModel)
                        GeneralTab.SETTINGS -> GeneralSettings(state, viewModel)
                    }
                }
                NavigationBar(containerColor = MineDropColors.surface) {
                    // One item per GeneralTab entry, in declaration order. Tapping an item only
                    // changes the local tab.
                    GeneralTab.entries.forEach { item ->
                        NavigationBarItem(
                            selected = item == tab,
                            onClick = { tab = item },
                            // AppTab holds the icon of each of the same three tabs.
                            icon = { AssetIcon(AppTab.valueOf(item.name).icon) },
                            label = { Text(item.title) },
                            colors = NavigationBarItemDefaults.colors(indicatorColor = MineDropColors.accentLight),
                        )
                    }
                }
            }
        }
        // Each prompt is shown while its field is non-null and goes away once state clears it.
        state.identity?.let { IdentityDialog(it, viewModel) }
        state.incoming?.let { ReceiveDialog(it, viewModel) }
        state.textPreview?.let { PreviewDialog(it, viewModel) }
    }
}

@Composable
private fun Banner(message: String, error: Boolean, onDismiss: () -> Unit) {
    Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
        // The hint and its dismiss button are stacked, with the button below.
        InfoHint(message, error)
        TextButton(onClick = onDismiss) { Text("Kapat") }
    }
}

/** A tab's scrolling column of sections. */
@Composable
internal fun TabColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Each call remembers its own scroll state. The vertical padding comes after verticalScroll,
    // so it scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/** A titled group of a tab, inset like DiscoveryNotice so the two line up. */
@Composable
internal fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A 20 dp horizontal inset, with 8 dp between the title and each child.
    Column(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.labelMedium, color = MineDropColors.secondary)
        content()
    }
}

@Composable
internal fun PromptDialog(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The dialog calls onDismiss on Back or an outside tap. Callers that pass an empty lambda keep
    // it open.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(4.dp), color = MineDropColors.background) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                content()
            }
        }
    }
}

/**
 * Back does not close it: only an answer does, so the controller is never left waiting.
 */
@Composable
private fun IdentityDialog(prompt: IdentityPrompt, viewModel: GeneralTransferActions) {
    PromptDialog("Kodu karşılaştır", onDismiss = {}) {
        Text(
            "${prompt.name} cihazında aynı kodun göründüğünü kontrol et.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The code is centred in a larger monospace style.
        Text(
            prompt.code,
            style = monoStyle().copy(fontSize = 24.sp, lineHeight = 32.sp),
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        // Both answers carry the prompt id, true when the codes match and false when they differ.
        MineDropButton("Kodlar aynı", { viewModel.confirmIdentity(prompt.id, true) })
        MineDropButton("Kodlar farklı", { viewModel.confirmIdentity(prompt.id, false) }, outlined = true)
    }
}

@Composable
private fun ReceiveDialog(prompt: ReceivePrompt, viewModel: GeneralTransferActions) {
    // As with the identity prompt, the empty dismiss leaves accepting and rejecting as the only
    // ways out.
    PromptDialog("Gelen aktarım", onDismiss = {}) {
        // A null byte count shows a fixed text instead of a formatted size.
        Text(
            "${prompt.name} sana ${formatCount(prompt.items)} öğe göndermek istiyor · " +
                (prompt.bytes?.let(::formatBytes) ?: "boyut bilinmiyor"),
            style = MaterialTheme.typography.bodyMedium,
        )
        MineDropCard(gap = 2.dp) {
            // The name list grows to at most 160 dp and scrolls inside the card beyond that.
            Column(Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
                prompt.names.forEach {
                    Text(it, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                }
            }
        }
        Text(
            "Kayıt yeri: ${prompt.destination}",
            style = MaterialTheme.typography.bodySmall,
            color = MineDropColors.secondary,
        )
        // Accept and reject both name the job by its id.
        MineDropButton("Kabul et", { viewModel.accept(prompt.jobId) })
        MineDropButton("Reddet", { viewModel.reject(prompt.jobId) }, outlined = true)
    }
}

@Composable
private fun PreviewDialog(preview: TextPreview, viewModel: GeneralTransferActions) {
    // Unlike the other prompts, Back or an outside tap dismisses the preview.
    PromptDialog(preview.title, onDismiss = viewModel::dismissPreview) {
        // Links use the monospace style. Long text scrolls within 240 dp.
        Text(
            preview.value,
            style = if (preview.link) monoStyle() else MaterialTheme.typography.bodyMedium,
            modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
        )
        // The hint shows only when the preview holds just the start of a longer text.
        if (preview.truncated) InfoHint("Yalnızca metnin başı gösteriliyor.")
        MineDropButton("Kopyala", viewModel::copyPreview)
        // A cut-off link would open another address than the one received.
        if (preview.link && !preview.truncated) {
            MineDropButton("Bağlantıyı aç", viewModel::openPreviewLink, outlined = true)
        }
        // Closes through the same action as the dialog's own dismiss.
        QuietButton("Kapat", viewModel::dismissPreview)
    }
}
