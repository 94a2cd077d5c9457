/*
 * Shows the history tab by filtering state's jobs to terminal ones and drawing a card for each, in
 * the order state lists them. Each card gives direction, device, status and size, then the job's
 * rejection and failures. For received jobs it adds a row for each verified top-level item, with
 * an open action and, where available, a gallery action.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferItemStatus

/**
 * The "Geçmiş" tab: finished transfers, and for received ones the items that can be opened.
 */
@Composable
internal fun TransferHistory(
    state: GeneralTransferState,
    viewModel: GeneralTransferActions,
    modifier: Modifier = Modifier,
) {
    // Recomputed from state.jobs on every recomposition.
    val finished = state.jobs.filter { it.job.terminal }
    TabColumn(modifier) {
        Section("Biten aktarımlar") {
            if (finished.isEmpty()) {
                Text("Henüz biten aktarım yok.", style = MaterialTheme.typography.bodySmall, color = MineDropColors.secondary)
            }
            // savingToGallery is passed to every card, so one save in progress disables all
            // gallery buttons.
            finished.forEach { FinishedJob(it, state.savingToGallery, viewModel) }
        }
    }
}

@Composable
private fun FinishedJob(item: GeneralJob, saving: Boolean, viewModel: GeneralTransferActions) {
    val job = item.job
    MineDropCard(shaded = false) {
        Text("${directionLabel(job)} · ${item.deviceName}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        Text(
            "${jobStatus(job)} · ${formatCount(job.manifest.entries.size)} öğe · ${formatBytes(job.progress.bytes)}",
            style = MaterialTheme.typography.bodySmall,
            color = MineDropColors.secondary,
        )
        job.rejection?.let { InfoHint(rejectionMessage(it), error = true) }
        // The job's own failure, then each distinct reason its items failed for.
        (listOfNotNull(job.failure) + job.results.mapNotNull { it.failure }).distinct().forEach {
            // For example, a job failure A with item failures A, B, A shows A and then B, each
            // once.
            InfoHint(failureMessage(it), error = true)
        }
        if (job.direction == TransferDirection.RECEIVE) {
            // Results are looked up by entry id. An entry with no result is not treated as
            // verified.
            val results = job.results.associateBy { it.entryId }
            // Only top-level items: a received folder opens as a whole.
            job.manifest.entries
                .filter { it.id in job.manifest.rootIds && results[it.id]?.status == TransferItemStatus.VERIFIED }
                .forEach { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            entry.relativePath,
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        TextButton(onClick = { viewModel.openItem(job.id, entry.id) }) { Text("Aç") }
                        // Copied to a local so the nullable function property can be null-checked
                        // and then called.
                        val save = viewModel.saveMediaToGallery
                        // The button needs both a gallery function and a media kind for the entry,
                        // and it is disabled while a save runs.
                        if (save != null && galleryMediaKind(entry) != null) {
                            TextButton(onClick = { save(job.id, entry.id) }, enabled = !saving) { Text("Galeriye kaydet") }
                        }
                    }
                }
        }
    }
}
