/*
 * Copies a received media entry into the device gallery: under the gallery mutex it marks
 * savingToGallery, looks up the file, checks its kind and media type, saves, and posts a notice.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.mediaTypeFromName
import com.fenlefen.minedrop.ui.galleryMediaKind
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun AndroidTransferController.saveMedia(jobId: String, entryId: String) {
    // The lock stops overlapping saves from clearing each other's savingToGallery flag.
    gallery.withLock {
        mutable.update { it.copy(savingToGallery = true) }
        try {
            val (item, file) = receivedItem(jobId, entryId)
            // Non-media items throw IllegalStateException carrying the localized message.
            val kind = checkNotNull(
                galleryMediaKind(item),
            ) { app.getString(R.string.gallery_save_not_media) }
            // A missing or octet-stream type falls back to one guessed from the path; no guess
            // also throws.
            val mediaType = item.mediaType
                ?.takeUnless { it == "application/octet-stream" }
                ?: checkNotNull(mediaTypeFromName(item.relativePath))
            galleryAccess.save(file, kind, mediaType)
            mutable.update {
                it.copy(
                    notice = "Galeriye kaydedildi. Alınanlar’daki kopya korundu.",
                )
            }
        } finally {
            // savingToGallery is cleared even when the lookup or save throws.
            mutable.update { it.copy(savingToGallery = false) }
        }
    }
}
