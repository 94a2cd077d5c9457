/*
 * Turns text or a link into a one-entry manifest whose content reference carries the data itself.
 * The token is the UTF-8 bytes, Base64-encoded after an "inline:" prefix, and the version is their
 * Blake2b.hash256 digest in hex. Later reads decode the token again and check that digest. A bad
 * prefix or bad Base64 gives UNAVAILABLE, and a changed payload gives SOURCE_CHANGED. open serves
 * the decoded bytes from memory.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import kotlin.io.encoding.Base64

/** [ContentReader] for self-contained text and link manifests. */
internal class InlineContentAccess : ContentReader {
    fun text(value: String, transferId: String = newTransferId()): SelectedContent =
        prepare(value, transferId, TransferContentKind.TEXT, "Metin.txt", "text/plain; charset=utf-8")

    /**
     * The scheme is the text before the first colon. For example, "mailto:x" passes, "1ab:x" fails
     * because its scheme starts with a digit, and input with no colon gets an empty scheme and
     * fails.
     */
    fun link(value: String, transferId: String = newTransferId()): SelectedContent {
        // A link needs a scheme starting with a letter and no whitespace or control characters.
        val scheme = value.substringBefore(':', "")
        require(
            scheme.isNotEmpty() && scheme.first().isLetter() &&
                scheme.all { it.isLetterOrDigit() || it in "+-." } &&
                value.none { it.isWhitespace() || it.isISOControl() },
        ) { "invalid link" }
        return prepare(value, transferId, TransferContentKind.LINK, "Bağlantı.txt", "text/uri-list; charset=utf-8")
    }

    private fun prepare(
        value: String,
        transferId: String,
        kind: TransferContentKind,
        name: String,
        mediaType: String,
    ): SelectedContent {
        // Unpaired surrogates throw instead of being replaced, so the hash covers exactly the
        // given string.
        val bytes = value.encodeToByteArray(throwOnInvalidSequence = true)
        val reference = ContentReference(
            "$PREFIX${Base64.encode(bytes)}",
            Blake2b.hash256(bytes).toHexString(),
        )
        // The entry size counts encoded bytes, not characters; "é" counts as 2.
        return ContentManifestBuilder(transferId).apply {
            add(name, kind, bytes.size.toLong(), reference, mediaType = mediaType)
        }.build()
    }

    /**
     * Decodes and hashes only to validate, then returns the same reference unchanged.
     */
    override suspend fun retain(reference: ContentReference): ContentReference = reference.also { bytes(it) }

    override suspend fun open(reference: ContentReference): AssetReader {
        val data = bytes(reference)
        return object : AssetReader {
            private var offset = 0
            private var closed = false

            override suspend fun read(buf: ByteArray, off: Int, len: Int): Int {
                check(!closed) { "reader is closed" }
                // Written as off <= size - len so that off + len cannot overflow Int.
                require(off >= 0 && len >= 0 && off <= buf.size - len) { "invalid read range" }
                if (len == 0) return 0
                // End of data.
                if (offset == data.size) return -1
                // For 10 bytes at offset 8 with len 4, this returns 2 and the next call returns
                // -1.
                val count = minOf(len, data.size - offset)
                data.copyInto(buf, off, offset, offset + count)
                offset += count
                return count
            }

            override fun close() {
                closed = true
            }
        }
    }

    private fun bytes(reference: ContentReference): ByteArray {
        if (!reference.token.startsWith(PREFIX)) throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "invalid inline content reference")
        val data = try {
            Base64.decode(reference.token.removePrefix(PREFIX))
        } catch (failure: IllegalArgumentException) {
            throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "invalid inline content", failure)
        }
        if (reference.version != Blake2b.hash256(data).toHexString()) {
            throw ContentAccessException(ContentAccessFailure.SOURCE_CHANGED, "inline content changed")
        }
        return data
    }

    private companion object {
        const val PREFIX = "inline:"
    }
}
