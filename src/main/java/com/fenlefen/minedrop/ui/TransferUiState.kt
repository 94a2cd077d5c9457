package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.SendProgress
import com.fenlefen.minedrop.transfer.TransferStats
import kotlin.math.roundToLong

/** Display state of the transfer screen. */
data class TransferUiState(
    val peerName: String? = null,
    val galleryLoading: Boolean = false,
    val photoAccess: PhotoAccess = PhotoAccess.NOT_REQUESTED,
    val photos: Int = 0,
    val videos: Int = 0,
    val includePhotos: Boolean = true,
    val includeVideos: Boolean = true,
    val phase: TransferPhase = TransferPhase.SELECTION,
    val progress: SendProgress? = null,
    val stats: TransferStats? = null,
    val bytesPerSecond: Double = 0.0,
    val error: String? = null,
    val pairing: Boolean = false,
    val lastTransfer: TransferRecord? = null,
    val pairingCandidate: PairingCandidate? = null,
) {
    /** Quantidade total que o envio vai incluir, com base no que foi selecionado. */
    val selectedCount: Int
        get() = (if (includePhotos) photos else 0) + (if (includeVideos) videos else 0)

    /** Photo access granted, full or limited. */
    val hasAccess: Boolean
        get() = photoAccess == PhotoAccess.ALLOWED || photoAccess == PhotoAccess.LIMITED

    /**
     * Start is allowed only from selection, with a peer, photo access, a loaded gallery, at least
     * one selected item and no pairing in progress.
     */
    val canStart: Boolean
        get() = phase == TransferPhase.SELECTION &&
            peerName != null &&
            hasAccess &&
            !galleryLoading &&
            selectedCount > 0 &&
            !pairing

    /** Envio em andamento: preparando, enviando ou pausando. */
    val busy: Boolean
        get() = phase == TransferPhase.PREPARING ||
            phase == TransferPhase.SENDING ||
            phase == TransferPhase.PAUSING

    /** Fractional progress of the current step, when it can be measured. */
    val fraction: Float?
        get() {
            val p = progress ?: return null
            // Returns null when no byte total is known or there are no assets, which also avoids
            // dividing by zero.
            if (p.totalBytes == null || p.totalAssets == 0) return null
            // Counts assets, not bytes, and is clamped to 0..1. For example, 3 of 4 gives 0.75.
            return (p.processed.toFloat() / p.totalAssets).coerceIn(0f, 1f)
        }
}

/**
 * Groups digits by dots from the right, so 1234567 becomes "1.234.567".
 */
fun formatCount(count: Int): String =
    count.toString().reversed().chunked(3).joinToString(".").reversed()

/** Formats bytes in multiples of 1000, with one decimal place. */
fun formatBytes(bytes: Long): String {
    if (bytes < 1_000) return "$bytes B"
    var value = bytes.toDouble()
    var unit = 0
    val units = listOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
    while (value >= 1_000 && unit < units.lastIndex) {
        value /= 1_000
        unit++
    }
    // Rounds to tenths, so 1_234_567 becomes "1,2 MB".
    val tenths = (value * 10).roundToLong()
    return "${tenths / 10},${tenths % 10} ${units[unit]}"
}
