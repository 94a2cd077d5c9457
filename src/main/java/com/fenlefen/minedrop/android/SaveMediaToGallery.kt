package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.mediaTypeFromName
import com.fenlefen.minedrop.ui.galleryMediaKind
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

suspend fun AndroidTransferController.saveMediaToGallery(jobId: String, entryId: String) {
    // The lock stops overlapping saves from clearing each other's working flag.
    gallery.withLock {
        mutable.update { it.copy(working = true) }
        try {
            val (item, file) = receivedItem(jobId, entryId)
            val kind = checkNotNull(
                galleryMediaKind(item),
            ) { "received item is not gallery media" }
            // A generic octet-stream type counts as unknown, so the type is taken from the file
            // name, failing if none matches.
            val mediaType = item.mediaType
                ?.takeUnless { it == "application/octet-stream" }
                ?: checkNotNull(mediaTypeFromName(item.relativePath))
            galleryAccess.save(file, kind, mediaType)
            mutable.update {
                it.copy(
                    message = "Galeriye kaydedildi. Alınanlar’daki kopya korundu.",
                )
            }
        } finally {
            // Working is cleared even when the lookup or save throws.
            mutable.update { it.copy(working = false) }
        }
    }
}
