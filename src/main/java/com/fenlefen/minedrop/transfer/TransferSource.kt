/*
 * Checks and reads the files of a selection that is already marked ready to send, and fails with
 * SOURCE_CHANGED when a file no longer matches the selection. preflight opens and closes each
 * non-folder entry through open and collects the ones that fail. open finds the entry and its
 * source, retains the source through the reader, and returns an AssetReader that counts bytes
 * against the manifest size.
 */
package com.fenlefen.minedrop.transfer

import java.util.concurrent.CancellationException

class TransferSource(
    val content: SelectedContent,
    private val access: ContentReader,
) {
    init {
        require(content.readyToSend) { "unavailable content must be explicitly excluded before sending" }
    }

    suspend fun preflight(): List<UnavailableContent> {
        val unavailable = mutableListOf<UnavailableContent>()
        content.manifest.entries
            .filterNot { it.kind == TransferContentKind.FOLDER }
            .forEach { entry ->
                try {
                    open(entry.id).close()
                } catch (error: CancellationException) {
                    // Cancellation must propagate, so it is not recorded as an unavailable entry.
                    throw error
                } catch (error: ContentAccessException) {
                    unavailable += UnavailableContent(entry.relativePath, error.reason)
                } catch (error: Exception) {
                    // Any other failure is recorded with the generic IO_ERROR reason.
                    unavailable += UnavailableContent(
                        name = entry.relativePath,
                        reason = ContentAccessFailure.IO_ERROR,
                    )
                }
            }
        return unavailable
    }

    suspend fun open(entryId: String): AssetReader {
        val entry = content.manifest.entries.firstOrNull { it.id == entryId }
            ?: error("unknown transfer entry")
        val source = content.sources[entryId]
            ?: error("entry has no readable source")
        val retained = access.retain(source)
        // The version is compared only when the source recorded one.
        if (source.version != null && retained.version != source.version) {
            changed()
        }
        val reader = access.open(retained)
        return object : AssetReader {
            private var bytes = 0L

            override suspend fun read(buf: ByteArray, off: Int, len: Int): Int {
                require(off >= 0 && len >= 0 && off <= buf.size - len) { "invalid read range" }
                if (len == 0) return 0
                return reader.read(buf, off, len).also { count ->
                    when {
                        // At end of stream a known size must match exactly. For example, expected
                        // 100 with only 90 bytes read fails as changed. Without a known size, any
                        // length is accepted.
                        count == -1 -> entry.size?.let { expected -> if (bytes != expected) changed() }
                        // A count of zero, a count above len, or a negative count other than -1 is
                        // treated as IO_ERROR.
                        count !in 1..len -> throw ContentAccessException(
                            ContentAccessFailure.IO_ERROR,
                            "content reader made no progress",
                        )

                        else -> {
                            // This guards the running total against Long overflow before it is
                            // added.
                            if (count > Long.MAX_VALUE - bytes) changed()
                            bytes += count
                            entry.size?.let { expected ->
                                if (bytes > expected) changed()
                            }
                        }
                    }
                }
            }

            override fun close() {
                reader.close()
            }
        }
    }

    private fun changed(): Nothing {
        throw ContentAccessException(
            reason = ContentAccessFailure.SOURCE_CHANGED,
            message = "content changed after selection",
        )
    }
}
