/*
 * Holds UI state as an immutable data class whose getters derive counts, byte totals and send
 * readiness from its current selections, discovery results and jobs each time they are read.
 * Top-level functions turn transfer entries and enums into UI values: galleryMediaKind decides
 * whether an entry counts as a photo or video, and the message and status functions map each enum
 * constant to a Turkish string. Because every when over an enum has no else branch, adding a
 * constant means adding a branch here.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferFailure
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.transfer.TransferRejection
import com.fenlefen.minedrop.transfer.UnavailableContent
import com.fenlefen.minedrop.transfer.mediaTypeFromName

data class GeneralTransferState(
    val name: String = "MineDrop",
    val destination: String = "",
    val destinationLabel: String? = null,
    val destinationEditable: Boolean = true,
    val legacyPairingOnly: Boolean = false,
    val ready: Boolean = false,
    val receiving: Boolean = true,
    val discovery: DiscoveryState = DiscoveryState(DiscoveryStatus.STOPPED),
    val selectedDevice: SelectedDevice? = null,
    val selections: List<SelectedContent> = emptyList(),
    val unavailable: List<UnavailableContent> = emptyList(),
    val selectionBusy: Boolean = false,
    val jobs: List<GeneralJob> = emptyList(),
    val legacyHistory: List<LegacyHistory> = emptyList(),
    val peers: List<TrustedDevice> = emptyList(),
    val identity: IdentityPrompt? = null,
    val incoming: ReceivePrompt? = null,
    val error: String? = null,
    val notice: String? = null,
    val savingToGallery: Boolean = false,
    val legacyReceiving: Boolean = false,
    val connectionAddress: String? = null,
    val textPreview: TextPreview? = null,
) {
    /**
     * Counts manifest entries across all selections, so one selected folder with three entries
     * adds three, not one.
     */
    val itemCount: Int get() = selections.sumOf { it.manifest.entries.size }

    // Sum that saturates at Long.MAX_VALUE instead of overflowing
    val knownBytes: Long get() = selections.fold(0L) { total, selection ->
        val selectionBytes = selection.manifest.knownBytes
        // Example: with total at Long.MAX_VALUE - 10 and selectionBytes 25, minOf gives 10, and
        // the running total lands exactly on Long.MAX_VALUE.
        minOf(Long.MAX_VALUE - total, selectionBytes) + total
    }

    /**
     * Becomes null as soon as any one selection's manifest has no total. With no selections, all()
     * is true, so the result is knownBytes, which is 0.
     */
    val totalBytes: Long? get() = if (selections.all { it.manifest.totalBytes != null }) knownBytes else null

    val canSend: Boolean get() {
        // With no selected device, or a device without a target, nothing can be sent.
        val target = selectedDevice?.target ?: return false
        val usable = when (target) {
            is ConnectionTarget.Nearby -> discovery.devices.any {
                // A nearby target counts only while the current discovery list still holds the
                // same service ID, advertises acceptingTransfers and lists version 2. A device
                // that dropped out of discovery disables sending.
                it.serviceId == target.serviceId &&
                    it.advertisement.acceptingTransfers &&
                    it.advertisement.versions.contains(2)
            }
            is ConnectionTarget.Direct -> true
            is ConnectionTarget.LegacyQr -> false
        }
        // Every condition must hold. A single entry in unavailable blocks sending even when the
        // other selections are fine.
        return ready && usable && !selectionBusy && selections.isNotEmpty() && unavailable.isEmpty()
    }

    /**
     * Active means any job whose job is not terminal, whatever its state.
     */
    val active: List<GeneralJob> get() = jobs.filterNot { it.job.terminal }

    /**
     * Paused jobs do not count as running work. An active legacy receive counts even when there
     * are no jobs at all.
     */
    val hasRunningWork: Boolean get() = legacyReceiving || active.any { it.job.state != TransferJobState.PAUSED }
}

fun galleryMediaKind(entry: TransferEntry): TransferContentKind? =
    when (entry.kind) {
        // Photo and video entries keep their own kind unchanged.
        TransferContentKind.PHOTO, TransferContentKind.VIDEO -> entry.kind
        TransferContentKind.FILE -> {
            // A missing or generic binary media type falls back to a guess from the file name.
            val mime = entry.mediaType
                ?.takeUnless { it.equals("application/octet-stream", ignoreCase = true) }
                ?: mediaTypeFromName(entry.relativePath)
            // Example: an entry whose media type is "application/octet-stream" falls back to the
            // name guess. If that guess returns "image/jpeg", the lowercase prefix "image" maps to
            // PHOTO. A null type, or any other prefix, gives null.
            when (mime?.substringBefore('/')?.lowercase()) {
                "image" -> TransferContentKind.PHOTO
                "video" -> TransferContentKind.VIDEO
                else -> null
            }
        }
        else -> null
    }

fun failureMessage(reason: TransferFailure): String = when (reason) {
    TransferFailure.IDENTITY_MISMATCH -> "Cihaz kimliği doğrulanamadı. Eşlemeyi kontrol et."
    TransferFailure.TIMED_OUT -> "Onay süresi doldu."
    TransferFailure.ACCESS_REVOKED -> "Kaynağa erişilemiyor. İçeriği yeniden seç."
    TransferFailure.SOURCE_CHANGED ->
        "Kaynak değişmiş. İçeriği yeniden seçerek yeni bir aktarım başlat."
    TransferFailure.NO_SPACE -> "Kayıt için yeterli boş alan yok."
    TransferFailure.CORRUPT -> "Dosyanın bütünlüğü doğrulanamadı."
    TransferFailure.IO_ERROR -> "Dosya okunamadı veya kaydedilemedi."
    TransferFailure.PROTOCOL_ERROR -> "Cihazla aktarım kurulamadı. Uygulama sürümünü kontrol et."
}

fun rejectionMessage(reason: TransferRejection): String = when (reason) {
    TransferRejection.DECLINED -> "Alıcı aktarımı reddetti."
    TransferRejection.TIMED_OUT -> "Alıcı onayı için süre doldu."
    TransferRejection.BUSY -> "Diğer cihaz şu anda meşgul."
    TransferRejection.RECEIVING_DISABLED -> "Diğer cihazın alımı kapalı."
    TransferRejection.UNSUPPORTED_CONTENT ->
        "Diğer cihaz bu içerik türünü desteklemiyor."
}

/**
 * Covers the same rejection reasons as rejectionMessage but phrased for a resume attempt. The
 * texts send the user to the sending device or, for RECEIVING_DISABLED, to this device's receive
 * setting.
 */
fun resumeRejectionMessage(reason: TransferRejection): String = when (reason) {
    TransferRejection.DECLINED ->
        "Gönderen cihazdaki aktarımı elle devam ettir."
    TransferRejection.TIMED_OUT ->
        "Gönderen cihazdan yanıt alınamadı. Tekrar dene."
    TransferRejection.BUSY ->
        "Gönderen cihaz meşgul. Biraz sonra tekrar dene."
    TransferRejection.RECEIVING_DISABLED ->
        "Devam etmek için bu cihazın alımını aç."
    TransferRejection.UNSUPPORTED_CONTENT ->
        "Gönderen cihazdan devam ettir veya MineDrop sürümünü güncelle."
}

fun jobStatus(job: TransferJob): String = when (job.state) {
    TransferJobState.DRAFT -> "Taslak"
    TransferJobState.QUEUED -> "Sırada"
    // Receive jobs in this state wait for the sender. Any other direction shows the connecting
    // text.
    TransferJobState.CONNECTING -> if (job.direction == TransferDirection.RECEIVE) {
        "Gönderen bekleniyor"
    } else {
        "Bağlanıyor"
    }
    TransferJobState.AWAITING_VERIFICATION -> "Kod karşılaştırması bekleniyor"
    TransferJobState.AWAITING_ACCEPTANCE -> "Alıcı onayı bekleniyor"
    TransferJobState.TRANSFERRING -> if (job.direction == TransferDirection.SEND) {
        "Gönderiliyor"
    } else {
        "Alınıyor"
    }
    TransferJobState.VERIFYING -> "Doğrulanıyor"
    // Any pause reason other than the three listed, including null, shows the generic
    // resumable-transfer text.
    TransferJobState.PAUSED -> when (job.pauseReason) {
        TransferPauseReason.USER -> "Duraklatıldı"
        TransferPauseReason.BACKGROUND -> "Arka planda duraklatıldı"
        TransferPauseReason.NETWORK -> "Bağlantı kesildi · devam edebilirsin"
        else -> "Yarım kalan aktarım · devam edebilirsin"
    }
    // A completed job still reports partial failure when any per-item result carries a failure.
    TransferJobState.COMPLETED -> if (job.results.any { it.failure != null }) {
        "Bazı öğeler aktarılamadı"
    } else {
        "Tamamlandı"
    }
    TransferJobState.REJECTED -> "Aktarım kabul edilmedi"
    TransferJobState.FAILED -> "Aktarım tamamlanamadı"
    TransferJobState.CANCELLED -> "İptal edildi"
}
