/*
 * Copies the content of an Android share intent into a private per-draft directory under root and
 * keeps it as a durable draft that can be reopened later. import copies each stream into a hidden
 * pending directory, renames it atomically to the 32-character hex draft id, and then writes
 * draft.json holding the encoded manifest, the source tokens and the failed items. The presence of
 * draft.json is what marks a draft as complete. bind records a transfer id in a draft, pending
 * reconciles drafts against known send jobs, and unbind and discard release them. Every public
 * method runs on the IO dispatcher under one mutex, so these file steps never interleave.
 */
package com.fenlefen.minedrop.android

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import com.fenlefen.minedrop.transfer.ContentAccessFailure
import com.fenlefen.minedrop.transfer.ContentManifestBuilder
import com.fenlefen.minedrop.transfer.ContentReference
import com.fenlefen.minedrop.transfer.FileContentAccess
import com.fenlefen.minedrop.transfer.InlineContentAccess
import com.fenlefen.minedrop.transfer.SafeName
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.UnavailableContent
import com.fenlefen.minedrop.wire.MsgCodec
import com.fenlefen.minedrop.wire.TransferRequest
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Owns one-shot Android share-sheet payloads until a durable transfer adopts or discards them. */
class AndroidShareDrafts(context: Context, private val root: Path = context.filesDir.toPath().resolve("ShareDrafts")) {
    private val resolver = context.applicationContext.contentResolver
    /**
     * Serializes all public methods, so a draft is never read, bound or removed while another call
     * is still building it.
     */
    private val lock = Mutex()
    private val files = FileContentAccess()

    /**
     * Returns the stored draft for the id when one exists, so repeating the call with the same
     * intent and id does not copy the content twice.
     */
    suspend fun import(intent: Intent, id: String): SelectedContent = withContext(Dispatchers.IO) { lock.withLock {
        val final = owned(id)
        // draft.json is written last, so its presence means an earlier import finished.
        if (Files.isRegularFile(final.resolve("draft.json"), NOFOLLOW_LINKS)) return@withLock read(id)
        require(
            intent.action == Intent.ACTION_SEND ||
                intent.action == Intent.ACTION_SEND_MULTIPLE,
        ) { "not a share intent" }
        val streams = streams(intent)
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotEmpty() }
        require(streams.isNotEmpty() || text != null) { "empty share intent" }
        // The limit is measured in platform-encoded bytes, not characters; draft.json, which keeps
        // the text as Base64 beside the manifest, has a cap of twice this.
        require(text == null || text.toByteArray().size <= MAX_SHARED_TEXT) { "shared text is too large" }
        Files.createDirectories(root)
        val pending = root.resolve(".pending-$id")
        // Clears the leftovers of an interrupted earlier attempt under the same id before starting
        // again.
        remove(pending)
        remove(final)
        Files.createDirectory(pending)
        val imported = mutableListOf<Triple<Path, TransferContentKind, String?>>()
        val unavailable = mutableListOf<UnavailableContent>()
        try {
            streams.forEachIndexed { index, uri -> kotlin.coroutines.coroutineContext.ensureActive()
                // Kept outside the try block so the catch can still report the item under its
                // display name once that has been resolved.
                var name = "Dosya"
                try {
                    val type = resolver.getType(uri)?.takeIf(String::isNotBlank) ?: intent.type?.takeIf { '*' !in it }
                    name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                        var value = "Dosya"
                        // Uses the first row's non-blank DISPLAY_NAME and otherwise keeps the
                        // fallback name.
                        if (cursor.moveToFirst()) cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !cursor.isNull(it) }?.let { cursor.getString(it)?.takeIf(String::isNotBlank)?.let { value = it } }
                        value
                    } ?: "Dosya"
                    // Throws IllegalArgumentException, which the catch below reports as
                    // UNAVAILABLE.
                    require(type != DocumentsContract.Document.MIME_TYPE_DIR) { "shared folders require the folder picker" }
                    // Each item gets its own numbered subdirectory, so two items both named
                    // "a.jpg" become "0/a.jpg" and "1/a.jpg" without colliding.
                    val relative = Paths.get("$index", SafeName.file(name))
                    val output = pending.resolve(relative)
                    Files.createDirectory(output.parent)
                    copy(uri, output)
                    imported += Triple(
                        relative,
                        when {
                            type?.startsWith("image/") == true -> TransferContentKind.PHOTO
                            type?.startsWith("video/") == true -> TransferContentKind.VIDEO
                            else -> TransferContentKind.FILE
                        },
                        type,
                    )
                } catch (exception: CancellationException) {
                    // Rethrown so that cancelling the import aborts it as a whole instead of
                    // recording the item as unavailable.
                    throw exception
                } catch (exception: Exception) {
                    Log.w("MineDropShare", "Shared item is unavailable: ${exception::class.simpleName}")
                    // Drops any partial copy of this item, so only fully copied files remain in
                    // the draft.
                    remove(pending.resolve("$index"))
                    unavailable += UnavailableContent(
                        SafeName.file(name),
                        when (exception) {
                            is SecurityException -> ContentAccessFailure.ACCESS_REVOKED
                            is FileNotFoundException,
                            is IllegalArgumentException,
                                -> ContentAccessFailure.UNAVAILABLE
                            else -> ContentAccessFailure.IO_ERROR
                        },
                    )
                }
            }
            kotlin.coroutines.coroutineContext.ensureActive()
            // The rename happens before the manifest is built, so every file source below resolves
            // inside the final directory.
            Files.move(pending, final, ATOMIC_MOVE)
            val builder = ContentManifestBuilder(id)
            imported.forEach { (path, kind, type) ->
                val prepared = files.prepare(listOf(final.resolve(path)), kind = kind)
                val entry = prepared.manifest.entries.single()
                builder.add(entry.relativePath, kind, entry.size, prepared.sources.getValue(entry.id), mediaType = type ?: entry.mediaType)
            }
            text?.let {
                val access = InlineContentAccess()
                val link = it.trim().let { candidate ->
                    candidate.startsWith("https://", true) ||
                        candidate.startsWith("http://", true)
                } && it.none { character -> character.isWhitespace() || Character.isISOControl(character) }
                builder.include(if (link) access.link(it) else access.text(it))
            }
            unavailable.forEach { builder.unavailable(it.name, it.reason) }
            val content = builder.build()
            val sources = JSONObject()
            // Persists each entry's token and version so that read can rebuild the
            // ContentReference map.
            content.sources.forEach { (entry, value) -> sources.put(entry, JSONObject().put("token", value.token).put("version", value.version)) }
            val missing = JSONArray()
            unavailable.forEach { missing.put(JSONObject().put("name", it.name).put("reason", it.reason.name)) }
            // Stores the manifest as a Base64 TransferRequest without line breaks, which read
            // decodes back with the same flag.
            val metadata = JSONObject()
                .put("manifest", Base64.encodeToString(MsgCodec.encode(TransferRequest(content.manifest)), Base64.NO_WRAP))
                .put("sources", sources)
                .put("unavailable", missing)
            // Written last and atomically: a crash before this point leaves a directory without
            // draft.json, which pending deletes.
            write(final.resolve("draft.json"), metadata.toString().toByteArray())
            content
        } catch (exception: Throwable) {
            remove(pending)
            remove(final)
            throw exception
        }
    } }

    /**
     * Scans the drafts in name order and returns those that can be offered again. Along the way it
     * deletes abandoned, incomplete and fully delivered drafts.
     */
    suspend fun pending(jobs: List<TransferJob>): List<SelectedContent> = withContext(Dispatchers.IO) { lock.withLock {
        if (!Files.exists(root, NOFOLLOW_LINKS)) return@withLock emptyList()
        require(Files.isDirectory(root, NOFOLLOW_LINKS)) { "share directory changed" }
        Files.newDirectoryStream(root).use { stream ->
            stream.toList().sortedBy { it.fileName.toString() }.mapNotNull { child ->
                val id = child.fileName.toString()
                // A leftover pending directory belongs to an import that never finished, because
                // the lock rules out one still running.
                if (id.startsWith(".pending-") && validId(id.removePrefix(".pending-"))) {
                    remove(child)
                    return@mapNotNull null
                }
                // Entries whose names are not draft ids are left untouched.
                if (!validId(id)) return@mapNotNull null
                if (!Files.exists(child.resolve("draft.json"), NOFOLLOW_LINKS)) {
                    remove(child)
                    return@mapNotNull null
                }
                val binding = child.resolve("transfer")
                val job = if (Files.exists(binding, NOFOLLOW_LINKS)) {
                    // A binding is read with a 128-byte cap, which is ample for a 32-character id.
                    val bound = String(bytes(binding, 128))
                    require(validId(bound)) { "invalid share transfer binding" }
                    jobs.firstOrNull { it.transferId == bound && it.direction == TransferDirection.SEND }
                } else {
                    null
                }
                // A draft is deleted only when its bound send job completed and every result was
                // verified. A job with no results also passes all().
                if (job?.state == TransferJobState.COMPLETED && job.results.all { it.status == TransferItemStatus.VERIFIED }) {
                    remove(child)
                    return@mapNotNull null
                }
                // A running job still owns the draft, so it is neither returned nor unbound. A
                // null job gives null, not false, and falls through.
                if (job?.terminal == false) return@mapNotNull null
                // The job finished without full delivery or is no longer known, so the draft is
                // unbound and offered again.
                Files.deleteIfExists(binding)
                read(id)
            }
        }
    } }

    suspend fun bind(ids: Set<String>, transferId: String) = withContext(Dispatchers.IO) { lock.withLock {
        require(validId(transferId)) { "invalid transfer identity" }
        ids.forEach {
            // Loads and validates the draft first, so a missing or corrupt draft fails before any
            // binding is written.
            read(it)
            write(owned(it).resolve("transfer"), transferId.toByteArray())
        }
    } }

    suspend fun unbind(ids: Set<String>) = withContext(Dispatchers.IO) { lock.withLock {
        ids.forEach { Files.deleteIfExists(owned(it).resolve("transfer")) }
    } }

    suspend fun discard(ids: Set<String>) = withContext(Dispatchers.IO) { lock.withLock {
        ids.forEach { remove(owned(it)) }
    } }

    /**
     * Rebuilds a SelectedContent from draft.json. It rejects a manifest whose transferId differs
     * from the id, and any file token that is not an absolute, normalized path strictly inside the
     * draft's real directory. Any other token must start with "inline:".
     */
    private fun read(id: String): SelectedContent { val directory = owned(id); require(Files.isDirectory(directory, NOFOLLOW_LINKS)) { "share directory is unavailable" }
        val canonical = directory.toRealPath(); val draft = JSONObject(String(bytes(directory.resolve("draft.json"), MAX_DRAFT)))
        val manifest = (MsgCodec.decode(Base64.decode(draft.getString("manifest"), Base64.NO_WRAP)) as TransferRequest).toManifest()
        require(manifest.transferId == id) { "share identity changed" }
        val sources = draft.getJSONObject("sources"); val missing = draft.optJSONArray("unavailable")
        val unavailable = missing?.let { present -> List(present.length()) { index -> present.getJSONObject(index).let { UnavailableContent(it.getString("name"), ContentAccessFailure.valueOf(it.getString("reason"))) } } } ?: emptyList()
        val values = buildMap { sources.keys().asSequence().forEach { entry -> val source = sources.getJSONObject(entry); val token = source.getString("token"); if (token.startsWith("file:")) { val path = Paths.get(token.removePrefix("file:")); require(path.isAbsolute && path.normalize() == path && path.startsWith(canonical) && path != canonical) { "share source escaped draft" } } else require(token.startsWith("inline:")) { "invalid share source" }; put(entry, ContentReference(token, source.getString("version"))) } }
        return SelectedContent(manifest, values, unavailable)
    }
    /**
     * Reads EXTRA_STREAM as a list for SEND_MULTIPLE and as a single Uri otherwise, using the
     * typed getters on API 33 and later.
     */
    private fun streams(intent: Intent): List<Uri> { val single = if (intent.action == Intent.ACTION_SEND_MULTIPLE) if (Build.VERSION.SDK_INT >= 33) intent.getParcelableArrayListExtra(
            Intent.EXTRA_STREAM,
            Uri::class.java,
        ).orEmpty() else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(
                Intent.EXTRA_STREAM,
            ).orEmpty() else listOfNotNull(if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(
                        Intent.EXTRA_STREAM,
                        Uri::class.java,
                    ) else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(
                        Intent.EXTRA_STREAM,
                    ))
        val clip = intent.clipData?.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri }.filterNotNull() }.orEmpty()
        // ClipData may repeat the EXTRA_STREAM URIs, so duplicates are removed. Every URI must be
        // a content URI with a non-blank authority.
        return (single + clip).distinct().also { uris -> require(uris.all { it.scheme == ContentResolver.SCHEME_CONTENT && !it.authority.isNullOrBlank() }) { "content URI required" } }
    }
    /**
     * Copies in 1 MiB chunks and checks for cancellation before each read. On cancellation it
     * signals the resolver and closes the open stream, so a blocked open or read returns instead
     * of hanging the coroutine.
     */
    private suspend fun copy(uri: Uri, output: Path) { val context = kotlin.coroutines.coroutineContext; val cancel = CancellationSignal(); val opened = AtomicReference<InputStream>(); suspendCancellableCoroutine<Unit> { continuation -> continuation.invokeOnCancellation { cancel.cancel(); opened.get()?.close() }; continuation.resumeWith(
            runCatching { (resolver.openAssetFileDescriptor(uri, "r", cancel) ?: throw FileNotFoundException("shared source is unavailable")).use { descriptor -> descriptor.createInputStream().use { input -> opened.set(input); context.ensureActive(); Files.newOutputStream(output).use { target -> val buffer = ByteArray(1_048_576); while (true) { context.ensureActive(); val read = input.read(buffer); if (read < 0) break; check(read > 0) { "shared source made no progress" }; target.write(buffer, 0, read) } } } } },
        ) }
    }

    /**
     * Checks the size up front, then guards the total while reading in case the file grows. With
     * limit 128, 100 bytes already read and a 40-byte read, 100 <= 88 fails.
     */
    private fun bytes(path: Path, limit: Int): ByteArray { require(Files.isRegularFile(path, NOFOLLOW_LINKS) && Files.size(path) in 1..limit) { "invalid share metadata" }
        return Files.newInputStream(path).use { input -> ByteArrayOutputStream().use { output -> val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; require(read > 0 && output.size() <= limit - read) { "share metadata grew" }; output.write(buffer, 0, read) }; output.toByteArray() } } }
    /**
     * Writes a hidden sibling file, syncs it to disk and renames it over the target. A reader
     * therefore sees either the old file or the complete new one. The finally block removes the
     * sibling only when the rename did not happen.
     */
    private fun write(path: Path, bytes: ByteArray) { require(bytes.size <= MAX_DRAFT) { "share metadata is too large" }; val pending = path.resolveSibling(".${path.fileName}.pending"); try { FileOutputStream(pending.toFile()).use { output -> output.write(bytes); output.fd.sync() }; Files.move(pending, path, ATOMIC_MOVE, REPLACE_EXISTING) } finally { Files.deleteIfExists(pending) } }
    /**
     * Every id-based path goes through this check, so an id can never reach outside root.
     */
    private fun owned(id: String): Path { require(validId(id)) { "invalid share identity" }; return root.resolve(id) }
    /**
     * walkFileTree does not follow symbolic links by default, so a link found inside a draft is
     * deleted itself rather than its target. Directory errors are rethrown from
     * postVisitDirectory.
     */
    private fun remove(path: Path) { if (Files.exists(path, NOFOLLOW_LINKS)) Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult { Files.delete(file); return FileVisitResult.CONTINUE }
            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult { if (exc != null) throw exc; Files.delete(dir); return FileVisitResult.CONTINUE }
        }) }
    /**
     * Accepts exactly 32 lowercase hex digits. Uppercase letters, separators and dots are
     * rejected, which also rules out the ".pending-" prefix.
     */
    private fun validId(id: String): Boolean = id.length == 32 && id.all { it in '0'..'9' || it in 'a'..'f' }

    companion object {
        /**
         * 4 MiB, or 4,194,304 bytes. It caps the shared text.
         */
        private const val MAX_SHARED_TEXT = 4 * 1024 * 1024

        /** Caps draft.json: the text's Base64 takes 4/3 of its bytes, the manifest the rest. */
        private const val MAX_DRAFT = 2 * MAX_SHARED_TEXT
    }
}
