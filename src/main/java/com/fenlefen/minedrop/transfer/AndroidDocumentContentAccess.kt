/*
 * Reads user-selected Android documents through the content resolver, so their contents can be
 * listed in a transfer manifest and later streamed. prepare walks each selected URI, descending
 * depth-first into document trees, and hashes every file with Blake2b256Stream; the URI and hex
 * digest are stored together as a ContentReference. retain and open later turn that reference back
 * into a URI with source and compare the current bytes against the stored digest. All provider
 * reads go through openInput and cancellableRead, so cancelling the coroutine cancels the provider
 * call or closes the open stream. reason maps failures to ContentAccessFailure values: prepare
 * records them as unavailable entries, and access rethrows them as ContentAccessException.
 */
package com.fenlefen.minedrop.transfer

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.util.Log
import com.fenlefen.minedrop.crypto.Blake2b256Stream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlin.text.toHexString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AndroidDocumentContentAccess(context: Context) : ContentReader {
    /**
     * The application context is held rather than the caller's, so this object does not keep an
     * activity alive.
     */
    private val context = context.applicationContext
    private val resolver = this.context.contentResolver

    /**
     * Rehashes the whole document and succeeds only if the digest still equals the one recorded at
     * selection; the freshly measured size is discarded.
     */
    override suspend fun retain(reference: ContentReference): ContentReference = access {
        val (_, version) = fingerprint(source(reference))
        if (version != reference.version) changed()
        reference
    }

    /**
     * The reader is captured outside access so that it is closed if access throws after
     * construction. The inner catch closes the raw stream when the reader itself cannot be built.
     */
    override suspend fun open(reference: ContentReference): AssetReader {
        var reader: DocumentReader? = null
        return try {
            access {
                val input = openInput(source(reference))
                try {
                    DocumentReader(input, checkNotNull(reference.version)).also { reader = it }
                } catch (failure: Throwable) {
                    input.close()
                    throw failure
                }
            }
        } catch (failure: Throwable) {
            reader?.close()
            throw failure
        }
    }

    suspend fun prepare(
        uris: List<Uri>,
        transferId: String = newTransferId(),
        kind: TransferContentKind = TransferContentKind.FILE,
        media: Boolean = false,
    ): SelectedContent = withContext(Dispatchers.IO) {
        // parent is the manifest id of the enclosing folder entry, and ancestors holds the
        // document ids on the path from the selected root, for cycle detection.
        data class Pending(
            val uri: Uri,
            val parent: String?,
            val ancestors: Set<String>,
        )

        // Kinds other than these four are rejected before any provider is queried.
        if (kind !in setOf(
                TransferContentKind.FILE,
                TransferContentKind.FOLDER,
                TransferContentKind.PHOTO,
                TransferContentKind.VIDEO,
            )
        ) {
            throw IllegalArgumentException("unsupported document content kind")
        }
        val builder = ContentManifestBuilder(transferId)
        for (selected in uris) {
            // The deque is used as a stack, so each selection is traversed depth-first in
            // pre-order, with folders added before their contents.
            val pending = ArrayDeque<Pending>()
            pending.add(Pending(selected, null, emptySet()))
            while (pending.isNotEmpty()) {
                currentCoroutineContext().ensureActive()
                val item = pending.removeFirst()
                // This fallback is the name recorded if the failure happens before info returns.
                var name = "Dosya"
                try {
                    val uri = documentUri(item.uri)
                    val info = info(uri)
                    name = info.name
                    if (info.mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        if (!DocumentsContract.isTreeUri(uri)) {
                            throw IllegalArgumentException("folder access requires a document tree")
                        }
                        val documentId = DocumentsContract.getDocumentId(uri)
                        // Only the current path is checked, so a directory reached through two
                        // sibling branches is still walked twice; only a true loop is rejected.
                        if (documentId in item.ancestors) {
                            throw IllegalArgumentException("document provider returned a directory cycle")
                        }
                        val children = children(uri, documentId)
                        val folder = builder.add(
                            name,
                            TransferContentKind.FOLDER,
                            0L,
                            parentId = item.parent,
                        )
                        // Children are pushed in reverse so they come out in provider order: for
                        // [a, b, c], c, then b, then a go to the front, leaving a, b, c.
                        children.asReversed().forEach {
                            pending.addFirst(
                                Pending(
                                    it,
                                    folder.id,
                                    item.ancestors + documentId,
                                ),
                            )
                        }
                        continue
                    }
                    if (info.flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT != 0) {
                        throw IllegalArgumentException("virtual documents require a readable file representation")
                    }
                    // For a FOLDER selection the top-level item must be a directory; files nested
                    // inside it have a non-null parent and are accepted.
                    if (kind == TransferContentKind.FOLDER && item.parent == null) {
                        throw ContentAccessException(
                            ContentAccessFailure.UNAVAILABLE,
                            "selected document is not a folder",
                        )
                    }
                    // The provider's reported size, when present, must match the bytes actually
                    // read, or the item is treated as changed during selection.
                    val (size, digest) = fingerprint(uri)
                    if (info.size != null && info.size != size) {
                        throw ContentAccessException(
                            ContentAccessFailure.SOURCE_CHANGED,
                            "source size changed while selecting",
                        )
                    }
                    val mime = info.mime
                    // Examples: with media true, "image/png" gives PHOTO and "application/pdf"
                    // gives FILE; with media false, kind PHOTO stays PHOTO, and files inside a
                    // FOLDER selection become FILE.
                    val itemKind = when {
                        media && mime?.startsWith("image/") == true -> TransferContentKind.PHOTO
                        media && mime?.startsWith("video/") == true -> TransferContentKind.VIDEO
                        kind == TransferContentKind.FOLDER || media -> TransferContentKind.FILE
                        else -> kind
                    }
                    builder.add(
                        name,
                        itemKind,
                        size,
                        ContentReference("$PREFIX$uri", digest),
                        item.parent,
                        mime ?: mediaTypeFromName(name),
                    )
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so it aborts the whole prepare instead of being
                    // recorded as an unavailable item.
                    throw cancelled
                } catch (failure: Exception) {
                    // Any other failure becomes an unavailable entry, and the loop continues. A
                    // failed folder contributes no children, because they are queued only after it
                    // succeeds.
                    builder.unavailable(name, reason(failure))
                }
            }
        }
        builder.build()
    }

    /**
     * Returns false when the provider refuses the grant or the URI is not a content URI; other
     * exceptions propagate.
     */
    fun persist(uri: Uri): Boolean = try {
        requireContentUri(uri)
        // A provider running under this app's own UID needs no persisted grant.
        val owner = context.packageManager.resolveContentProvider(checkNotNull(uri.authority), 0)
        if (owner?.applicationInfo?.uid != android.os.Process.myUid()) {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        true
    } catch (failure: SecurityException) {
        Log.w("MineDropContent", "Provider did not retain source access: ${failure::class.simpleName}")
        false
    } catch (failure: IllegalArgumentException) {
        Log.w("MineDropContent", "Provider did not retain source access: ${failure::class.simpleName}")
        false
    }

    internal fun documentUri(uri: Uri): Uri {
        requireContentUri(uri)
        // A bare tree URI has two path segments (tree, id) and is converted to the document URI of
        // the tree's root. Document URIs under a tree have four segments and pass through
        // unchanged.
        return if (DocumentsContract.isTreeUri(uri) && uri.pathSegments.size == 2) {
            DocumentsContract.buildDocumentUriUsingTree(
                uri,
                DocumentsContract.getTreeDocumentId(uri),
            )
        } else {
            uri
        }
    }

    private fun source(reference: ContentReference): Uri {
        // Tokens must carry the prefix that prepare writes before the URI.
        if (!reference.token.startsWith(PREFIX)) {
            throw IllegalArgumentException("invalid Android document reference")
        }
        val version = reference.version
        // The version must be a 64-character lowercase hex digest.
        if (version == null || version.length != 64 || version.any { it !in '0'..'9' && it !in 'a'..'f' }) {
            throw IllegalArgumentException("document fingerprint is missing")
        }
        // The remainder is parsed back into a URI and normalised the same way as during selection.
        return documentUri(Uri.parse(reference.token.removePrefix(PREFIX)))
    }

    private fun requireContentUri(uri: Uri) {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority.isNullOrBlank()) {
            throw IllegalArgumentException("content URI required")
        }
    }

    internal fun info(uri: Uri): Document {
        requireContentUri(uri)
        // A null projection asks the provider for all of its columns. Each one is read
        // defensively, because providers may omit any of them.
        return resolver.query(
            uri,
            null,
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) throw FileNotFoundException("document disappeared")
            // MIME falls back to the resolver's type, a blank name falls back to the default, a
            // negative size is treated as unknown, and missing flags count as 0.
            Document(
                mime = cursor.string(DocumentsContract.Document.COLUMN_MIME_TYPE)
                    ?: resolver.getType(uri),
                name = cursor.string(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    ?.takeUnless(String::isBlank) ?: "Dosya",
                size = cursor.long(DocumentsContract.Document.COLUMN_SIZE)?.takeIf { it >= 0 },
                flags = cursor.long(DocumentsContract.Document.COLUMN_FLAGS)?.toInt() ?: 0,
            )
        } ?: throw FileNotFoundException("document metadata is unavailable")
    }

    internal fun children(uri: Uri, documentId: String): List<Uri> {
        // Each child URI is built under the same tree URI, so it keeps the tree's access grant and
        // can itself be listed when it is a directory.
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId)
        return resolver.query(
            childUri,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
            null,
            null,
            null,
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val child = cursor.string(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                        ?: throw IllegalStateException("child document identity is missing")
                    add(DocumentsContract.buildDocumentUriUsingTree(uri, child))
                }
            }
        } ?: throw FileNotFoundException("folder listing is unavailable")
    }

    internal suspend fun fingerprint(uri: Uri): Pair<Long, String> {
        // The caller's context is captured so ensureActive between buffers responds to the
        // caller's cancellation while running on the IO dispatcher.
        val context = currentCoroutineContext()
        return withContext(Dispatchers.IO) {
            openInput(uri).use { input ->
                cancellableRead(input) {
                    Blake2b256Stream().use { hash ->
                        var bytes = 0L
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            context.ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            // A zero-length read would make this loop spin forever, so it is
                            // reported as an I/O error.
                            if (count == 0) {
                                throw ContentAccessException(
                                    ContentAccessFailure.IO_ERROR,
                                    "document stream made no progress",
                                )
                            }
                            // This checks before adding, so the byte counter cannot overflow past
                            // Long.MAX_VALUE.
                            if (bytes > Long.MAX_VALUE - count) {
                                throw IllegalStateException("document is too large")
                            }
                            bytes += count
                            // Only the first count bytes are passed to the hash; the rest of the
                            // buffer may hold stale data.
                            hash.update(buffer.copyOf(count))
                        }
                        bytes to hash.finish().toHexString()
                    }
                }
            }
        }
    }

    /**
     * The blocking open runs inside the suspend block, with a CancellationSignal that the
     * coroutine's cancellation triggers, so the provider can abandon the open early.
     */
    private suspend fun openInput(uri: Uri): InputStream = suspendCancellableCoroutine { continuation ->
        val cancellation = CancellationSignal()
        continuation.invokeOnCancellation { cancellation.cancel() }
        try {
            val descriptor = resolver.openAssetFileDescriptor(uri, "r", cancellation)
                ?: throw FileNotFoundException("document stream is unavailable")
            val input = try {
                descriptor.createInputStream()
            } catch (failure: Throwable) {
                descriptor.close()
                throw failure
            }
            // If the coroutine is cancelled after the stream opened but before resumption, the
            // onCancellation handler closes that stream.
            continuation.resume(input) { _, stream, _ ->
                try {
                    stream.close()
                } catch (failure: IOException) {
                    Log.w("MineDropContent", "Cancelled source stream could not close", failure)
                }
            }
        } catch (failure: Throwable) {
            continuation.resumeWithException(failure)
        }
    }

    /**
     * block runs synchronously inside the suspend call. A cancellation from another thread while
     * it runs invokes the handler, which closes the stream under any read in progress.
     */
    internal suspend fun <T> cancellableRead(input: InputStream, block: () -> T): T =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                try {
                    input.close()
                } catch (failure: IOException) {
                    Log.w("MineDropContent", "Cancelled source stream could not close", failure)
                }
            }
            // Any exception from block is delivered as a failed result rather than escaping the
            // coroutine builder.
            continuation.resumeWith(runCatching { block() })
        }

    /**
     * Returns null both when the column is absent from the cursor and when its value is SQL NULL.
     */
    private fun Cursor.string(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)

    private fun Cursor.long(column: String): Long? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getLong)

    internal fun changed(): Nothing = throw ContentAccessException(
        ContentAccessFailure.SOURCE_CHANGED,
        "document changed after selection",
    )

    /**
     * ContentAccessException is checked first so a reason already assigned is kept.
     * FileNotFoundException must precede any broader IOException handling, which falls into
     * IO_ERROR.
     */
    internal fun reason(failure: Exception): ContentAccessFailure = when (failure) {
        is ContentAccessException -> failure.reason
        is SecurityException -> ContentAccessFailure.ACCESS_REVOKED
        is FileNotFoundException -> ContentAccessFailure.UNAVAILABLE
        is IllegalArgumentException -> ContentAccessFailure.UNAVAILABLE
        else -> ContentAccessFailure.IO_ERROR
    }

    /**
     * Cancellation and already-classified failures pass through unchanged, and every other
     * Exception is wrapped with the reason from reason().
     */
    private suspend fun <T> access(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ContentAccessException) {
            throw failure
        } catch (failure: Exception) {
            throw ContentAccessException(reason(failure), "document access failed", failure)
        }
    }

    /**
     * Hashes every byte handed to the caller and compares the digest with the expected value once
     * the end of the stream is reached. A reader closed early performs no comparison.
     */
    private inner class DocumentReader(
        private val input: InputStream,
        private val expected: String,
    ) : AssetReader {
        private val hash = Blake2b256Stream()
        private var ended = false
        private var closed = false

        override suspend fun read(buf: ByteArray, off: Int, len: Int): Int = access {
            if (closed) error("document reader is closed")
            // Comparing off to buf.size - len avoids the overflow that off + len could cause with
            // large values.
            if (off < 0 || len < 0 || off > buf.size - len) {
                throw IllegalArgumentException("invalid read range")
            }
            if (len == 0) return@access 0
            if (ended) return@access -1
            // Each read is capped at BUFFER_SIZE, so it may return fewer bytes than len even
            // before the end of the stream.
            val count = cancellableRead(input) { input.read(buf, off, min(len, BUFFER_SIZE)) }
            if (count < 0) {
                // ended is set before finish, so later reads return -1 without finishing the hash
                // a second time.
                ended = true
                if (hash.finish().toHexString() != expected) changed()
            } else {
                if (count == 0) {
                    throw ContentAccessException(
                        ContentAccessFailure.IO_ERROR,
                        "document stream made no progress",
                    )
                }
                // Only the range just filled is hashed, matching what fingerprint hashed for the
                // same bytes.
                hash.update(buf.copyOfRange(off, off + count))
            }
            count
        }

        override fun close() {
            if (closed) return
            // The finally block closes the input even if closing the hash throws; the closed flag
            // makes repeated calls no-ops.
            closed = true
            try {
                hash.close()
            } finally {
                input.close()
            }
        }
    }

    /**
     * size is null when the provider reports it missing or negative.
     */
    internal data class Document(
        val name: String,
        val mime: String?,
        val size: Long?,
        val flags: Int,
    )

    companion object {
        /**
         * Marks reference tokens produced by this class; source rejects tokens without it.
         */
        const val PREFIX = "android-document:"
        /**
         * One MiB per read, used both for fingerprinting and as the cap on each read the reader
         * performs.
         */
        private const val BUFFER_SIZE = 1024 * 1024
    }
}
