/*
 * Copies a received file into the shared photo or video collection through MediaStore, on the IO
 * dispatcher. The file's path is first re-derived through ReceivedFiles before it is opened. A
 * pending entry is inserted, then the bytes are streamed into it in 1 MiB chunks with cancellation
 * checks. The entry is published by clearing its pending flag. On any failure the entry is
 * deleted. Cancellation is rethrown as it is, and other errors are wrapped in GallerySaveFailed.
 */
package com.fenlefen.minedrop.android

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.fenlefen.minedrop.transfer.TransferContentKind
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class AndroidGalleryAccess(context: Context) {
    private val app = context.applicationContext

    suspend fun save(file: Path, kind: TransferContentKind, mime: String): Uri =
        withContext(Dispatchers.IO) {
            // Only PHOTO and VIDEO are accepted. Any other kind throws before a MediaStore entry
            // exists, so nothing needs cleanup.
            require(kind in setOf(TransferContentKind.PHOTO, TransferContentKind.VIDEO)) {
                "gallery media required"
            }
            // The MIME top-level type must match the kind. For example, "image/jpeg" passes for
            // PHOTO, while "image/png" with VIDEO throws.
            require(mime.substringBefore('/') == if (kind == TransferContentKind.PHOTO) "image" else "video") {
                "gallery media type differs"
            }
            val source = ReceivedFiles.resolve(app, ReceivedFiles.id(app, file))
            val collection = if (kind == TransferContentKind.PHOTO) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val folder = if (kind == TransferContentKind.PHOTO) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
            val resolver = app.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, source.fileName.toString())
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/MineDrop")
                // A pending entry stays hidden from other apps until the copy completes and the
                // later update sets it to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val destination = resolver.insert(collection, values)
                ?: error("gallery target could not be created")
            try {
                // Captured so the blocking copy loop can check this coroutine's cancellation
                // between chunks.
                val context = coroutineContext
                Channels.newInputStream(
                    FileChannel.open(source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS),
                ).use { input ->
                    val output = resolver.openOutputStream(destination, "w")
                        ?: error("gallery target could not open")
                    output.use { stream ->
                        val buffer = ByteArray(1024 * 1024)
                        while (true) {
                            context.ensureActive()
                            val bytes = input.read(buffer)
                            if (bytes < 0) break
                            // A zero-length read into a non-empty buffer would repeat forever, so
                            // it is turned into a failure instead.
                            check(bytes > 0) { "gallery copy made no progress" }
                            stream.write(buffer, 0, bytes)
                        }
                    }
                }
                // Checked once more so a cancellation during the last write does not publish the
                // entry.
                context.ensureActive()
                val ready = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                // Publishing must change exactly one row; any other count counts as failure and
                // triggers removal of the entry.
                check(resolver.update(destination, ready, null, null) == 1) { "gallery target could not publish" }
                destination
            } catch (error: Exception) {
                // Cleanup errors are attached as suppressed, so the copy error stays the one
                // reported.
                try {
                    check(resolver.delete(destination, null, null) == 1) {
                        "partial gallery target could not be removed"
                    }
                } catch (cleanup: Exception) {
                    error.addSuppressed(cleanup)
                }
                // Rethrown unwrapped so coroutine cancellation propagates normally instead of
                // looking like a save failure.
                if (error is CancellationException) throw error
                throw GallerySaveFailed(error)
            }
        }
}
