/*
 * Turns selected filesystem paths into a transfer manifest and later reopens the listed files for
 * reading. prepare walks each selection recursively on the IO dispatcher, adding folders and
 * readable regular files to a ContentManifestBuilder. Anything that fails is recorded as
 * unavailable instead of aborting the whole selection. Each file entry carries a "file:" token and
 * a version string. retain and open pass that reference to source, which rejects it if a path
 * component became a symbolic link or the attributes differ.
 */
package com.fenlefen.minedrop.transfer

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Filesystem-backed content access. */
internal class FileContentAccess : ContentReader {
    /** Builds a manifest for one or more selected files or folders. */
    suspend fun prepare(
        paths: List<Path>,
        transferId: String = newTransferId(),
        kind: TransferContentKind = TransferContentKind.FILE,
    ): SelectedContent = withContext(Dispatchers.IO) {
        // Any other kind fails with IllegalArgumentException before any path is touched.
        require(kind in setOf(TransferContentKind.FILE, TransferContentKind.FOLDER, TransferContentKind.PHOTO, TransferContentKind.VIDEO)) {
            "unsupported file content kind"
        }
        val builder = ContentManifestBuilder(transferId)
        paths.forEach { source ->
            val normalized = source.toAbsolutePath().normalize()
            try {
                if (Files.isSymbolicLink(normalized)) {
                    throw ContentAccessException(
                        ContentAccessFailure.UNAVAILABLE,
                        "selected source is a symbolic link",
                    )
                }
                // Only the parent is resolved to its real path, so the final component stays
                // unresolved and visit can still detect a link there with NOFOLLOW_LINKS; a root
                // path has no parent and is used as is.
                val realPath = normalized.parent?.toRealPath()?.resolve(normalized.fileName) ?: normalized
                visit(coroutineContext, builder, kind, realPath, parentId = null)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic handler below does not record it as an
                // unavailable entry.
                throw error
            } catch (error: Exception) {
                // The entry is named by the last path component, or by the whole path when there
                // is none, as for a filesystem root.
                builder.unavailable(normalized.fileName?.toString() ?: normalized.toString(), reason(error))
            }
        }
        builder.build()
    }

    override suspend fun retain(reference: ContentReference): ContentReference = withContext(Dispatchers.IO) {
        // The returned path is discarded; the call only validates, so a bad or changed source
        // surfaces as ContentAccessException.
        source(reference)
        reference
    }

    override suspend fun open(reference: ContentReference): AssetReader = withContext(Dispatchers.IO) {
        val path = source(reference)
        val channel = try {
            FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
        } catch (error: Exception) {
            throw ContentAccessException(reason(error), "source could not be opened", error)
        }
        try {
            // Validation is repeated after opening to catch a change between the first check and
            // the open, and the channel is closed before rethrowing so it does not leak.
            source(reference)
        } catch (error: Exception) {
            channel.close()
            throw error
        }
        object : AssetReader {
            override suspend fun read(buf: ByteArray, off: Int, len: Int): Int =
                withContext(Dispatchers.IO) {
                    // For example, with a buffer of size 10 and off 8, len 2 passes but len 3
                    // fails because 8 > 10 - 3.
                    require(off >= 0 && len >= 0 && off <= buf.size - len) { "invalid read range" }
                    if (len == 0) return@withContext 0
                    // A single read is capped at 1 MiB.
                    val read = channel.read(ByteBuffer.wrap(buf, off, minOf(len, 1_048_576)))
                    // At end of file the source is checked again, so a file that changed during
                    // reading throws instead of quietly returning -1.
                    if (read < 0) source(reference)
                    read
                }

            override fun close() {
                channel.close()
            }
        }
    }

    private fun source(reference: ContentReference): Path {
        try {
            if (!reference.token.startsWith("file:")) {
                throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "invalid file reference")
            }
            val path = Paths.get(reference.token.removePrefix("file:"))
            if (!path.isAbsolute) {
                throw ContentAccessException(
                    ContentAccessFailure.UNAVAILABLE,
                    "file reference must be absolute",
                )
            }
            // Each prefix from the root is checked in turn, so a link anywhere along the path is
            // rejected, not only at the final name.
            var current = path.root
            path.forEach { component ->
                current = current.resolve(component)
                if (Files.isSymbolicLink(current)) {
                    throw ContentAccessException(
                        ContentAccessFailure.SOURCE_CHANGED,
                        "source path became a symbolic link",
                    )
                }
            }
            val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            // The version stored at selection time must match exactly, and the path must still be
            // a regular file.
            if (!attributes.isRegularFile || reference.version != version(attributes)) {
                throw ContentAccessException(
                    ContentAccessFailure.SOURCE_CHANGED,
                    "source changed after selection",
                )
            }
            return path
        } catch (error: ContentAccessException) {
            throw error
        } catch (error: Exception) {
            throw ContentAccessException(reason(error), "source is no longer accessible", error)
        }
    }

    /**
     * A change to the file key, size, modification time or creation time makes this string differ
     * from the stored version.
     */
    private fun version(attributes: BasicFileAttributes): String =
        "${attributes.fileKey()}|${attributes.size()}|${attributes.lastModifiedTime()}|${attributes.creationTime()}"

    private fun reason(error: Exception): ContentAccessFailure = when (error) {
        is ContentAccessException -> error.reason
        is NoSuchFileException -> ContentAccessFailure.UNAVAILABLE
        is AccessDeniedException -> ContentAccessFailure.ACCESS_REVOKED
        is SecurityException -> ContentAccessFailure.ACCESS_REVOKED
        else -> ContentAccessFailure.IO_ERROR
    }

    private fun visit(
        context: CoroutineContext,
        builder: ContentManifestBuilder,
        kind: TransferContentKind,
        path: Path,
        parentId: String?,
    ) {
        // Checked on every entry, so cancellation stops a large tree walk between entries.
        context.ensureActive()
        try {
            val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            if (attributes.isSymbolicLink || (!attributes.isRegularFile && !attributes.isDirectory)) {
                throw ContentAccessException(
                    ContentAccessFailure.UNAVAILABLE,
                    "symbolic links and special files cannot be sent",
                )
            }
            if (attributes.isDirectory) {
                // The stream is closed before recursing, and children are sorted by name so
                // siblings are added in name order.
                val children = Files.newDirectoryStream(path)
                    .use { stream -> stream.toList().sortedBy { it.fileName.toString() } }
                // The folder is added before its children so its id can become their parentId;
                // folders get size 0 and no reference.
                val directory = builder.add(
                    path.fileName.toString(),
                    TransferContentKind.FOLDER,
                    0,
                    parentId = parentId,
                )
                children.forEach { child -> visit(context, builder, kind, child, directory.id) }
            } else {
                // Opening and closing the file confirms it is readable now, so an unreadable file
                // is recorded as unavailable at selection time.
                FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).close()
                builder.add(
                    path.fileName.toString(),
                    kind = if (kind == TransferContentKind.FOLDER) TransferContentKind.FILE else kind,
                    size = attributes.size(),
                    reference = ContentReference("file:$path", version(attributes)),
                    parentId = parentId,
                    mediaType = Files.probeContentType(path),
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure on one entry only marks that entry unavailable, so its siblings are still
            // visited.
            builder.unavailable(path.fileName?.toString() ?: path.toString(), reason(error))
        }
    }
}
