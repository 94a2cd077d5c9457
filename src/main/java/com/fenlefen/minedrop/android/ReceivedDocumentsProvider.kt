/*
 * Publishes the app's received-files folder to the Android document picker as a single read-only
 * root. Each query builds a MatrixCursor, registers it for change notifications on the root's
 * child-documents URI, and fills rows through include and append. Document ids become paths, and
 * paths become ids, only through ReceivedFiles, which throws FileNotFoundException for unknown or
 * unsafe ids. Files can be opened only for reading, and folders are listed but never changed.
 */
package com.fenlefen.minedrop.android

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import com.fenlefen.minedrop.transfer.mediaTypeFromName
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

class ReceivedDocumentsProvider : DocumentsProvider() {
    companion object {
        /**
         * Used only when the caller passes a null projection.
         */
        private val ROOT_COLUMNS = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_MIME_TYPES,
            DocumentsContract.Root.COLUMN_AVAILABLE_BYTES,
        )
        private val DOCUMENT_COLUMNS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        )
    }

    /**
     * context is null until the provider is attached, and checkNotNull then throws
     * IllegalStateException.
     */
    private val app get() = checkNotNull(context)

    /**
     * No setup happens here, because ReceivedFiles.root creates the folder on demand in every call
     * that needs it.
     */
    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val root = ReceivedFiles.root(app)
        val cursor = MatrixCursor(projection ?: ROOT_COLUMNS)
        // The cursor refreshes when a change is notified on the root's child-documents URI.
        cursor.watchReceivedFiles()
        cursor.append(
            mapOf(
                DocumentsContract.Root.COLUMN_ROOT_ID to ReceivedFiles.ROOT,
                DocumentsContract.Root.COLUMN_DOCUMENT_ID to ReceivedFiles.ROOT,
                DocumentsContract.Root.COLUMN_TITLE to app.getString(R.string.app_name),
                DocumentsContract.Root.COLUMN_SUMMARY to app.getString(R.string.received_files),
                DocumentsContract.Root.COLUMN_FLAGS to
                    (DocumentsContract.Root.FLAG_LOCAL_ONLY or DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD),
                DocumentsContract.Root.COLUMN_MIME_TYPES to "*/*",
                DocumentsContract.Root.COLUMN_AVAILABLE_BYTES to root.toFile().usableSpace,
            ),
        )
        return cursor
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DOCUMENT_COLUMNS)
        cursor.watchReceivedFiles()
        // An unknown or unsafe id throws instead of returning an empty cursor.
        cursor.include(ReceivedFiles.resolve(app, documentId))
        return cursor
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val parent = ReceivedFiles.resolve(app, parentDocumentId)
        // resolve accepts plain files as well as folders, so a file id must be rejected here.
        if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
            throw FileNotFoundException("parent is not a folder")
        }
        val cursor = MatrixCursor(projection ?: DOCUMENT_COLUMNS)
        cursor.watchReceivedFiles()
        // use closes the directory stream even if include throws partway through the listing.
        Files.newDirectoryStream(parent).use { stream ->
            stream.filter {
                // Hide the transfer folder in the root, symbolic links and anything
                // that is neither a plain file nor a folder.
                val notTransferFolder =
                    parent != ReceivedFiles.root(app) || it.fileName.toString() != ".minedrop-transfer"
                notTransferFolder &&
                    !Files.isSymbolicLink(it) &&
                        (
                            Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) ||
                                Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)
                            )
            }
                .sortedBy { it.fileName.toString() }
                .forEach { cursor.include(it) }
        }
        return cursor
    }

    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        // Cancellation is checked once, before any file access.
        signal?.throwIfCanceled()
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (mode != "r") throw FileNotFoundException("received documents are read-only")
        val file = ReceivedFiles.resolve(app, documentId)
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw FileNotFoundException("document is not a file")
        }
        return ParcelFileDescriptor.open(file.toFile(), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val parent = ReceivedFiles.resolve(app, parentDocumentId)
        val child = ReceivedFiles.resolve(app, documentId)
        // Path.startsWith compares whole name components, so "received:ab" is not a child of
        // "received:a", and a document is never its own child.
        return child != parent && child.startsWith(parent)
    }

    override fun findDocumentPath(
        parentDocumentId: String?,
        childDocumentId: String,
    ): DocumentsContract.Path {
        // A null parent means the path is built from the root.
        val parent = ReceivedFiles.resolve(app, parentDocumentId ?: ReceivedFiles.ROOT)
        val child = ReceivedFiles.resolve(app, childDocumentId)
        if (!child.startsWith(parent)) {
            throw FileNotFoundException("document is outside the requested folder")
        }
        // Ids run from parent down to child, for example "received", "received:docs",
        // "received:docs/a.pdf" for child "received:docs/a.pdf".
        val ids = mutableListOf(ReceivedFiles.id(app, parent))
        var current = parent
        if (child != parent) {
            parent.relativize(child).forEach { component ->
                current = current.resolve(component)
                ids += ReceivedFiles.id(app, current)
            }
        }
        // The root id is given only when no parent was requested, as DocumentsContract.Path
        // expects.
        return DocumentsContract.Path(if (parentDocumentId != null) null else ReceivedFiles.ROOT, ids)
    }

    /**
     * Adds one row for a file or folder: the type comes from the name, with
     * application/octet-stream as the fallback; flags 0 grant no write, delete or rename; and
     * folders have a null size.
     */
    private fun MatrixCursor.include(path: Path) {
        val directory = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
        val mimeType = if (directory) {
            DocumentsContract.Document.MIME_TYPE_DIR
        } else {
            mediaTypeFromName(path.fileName.toString()) ?: "application/octet-stream"
        }
        append(
            mapOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID to ReceivedFiles.id(app, path),
                DocumentsContract.Document.COLUMN_DISPLAY_NAME to
                    if (path == ReceivedFiles.root(app)) app.getString(R.string.received_files) else path.fileName.toString(),
                DocumentsContract.Document.COLUMN_MIME_TYPE to mimeType,
                DocumentsContract.Document.COLUMN_FLAGS to 0,
                DocumentsContract.Document.COLUMN_SIZE to if (directory) null else Files.size(path),
                DocumentsContract.Document.COLUMN_LAST_MODIFIED to Files.getLastModifiedTime(
                    path,
                    LinkOption.NOFOLLOW_LINKS,
                ).toMillis(),
            ),
        )
    }

    private fun MatrixCursor.append(values: Map<String, Any?>) {
        // Values are added in the cursor's column order, so any projection works, and a column
        // missing from the map gets null.
        newRow().apply { columnNames.forEach { add(values[it]) } }
    }

    private fun MatrixCursor.watchReceivedFiles() {
        // Every cursor watches this same URI, so one notification refreshes every open listing.
        setNotificationUri(
            app.contentResolver,
            DocumentsContract.buildChildDocumentsUri(ReceivedFiles.authority(app), ReceivedFiles.ROOT),
        )
    }
}
