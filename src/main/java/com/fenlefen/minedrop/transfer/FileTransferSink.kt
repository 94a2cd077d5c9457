/*
 * Receives a manifest's files and folders into a destination directory, journaling every step in
 * the store so that an interrupted receive can resume, and checking each file against its
 * BLAKE2b-256 digest before it is published. The expected order is an optional authorize, then
 * prepare, then any mix of writeChunk, complete and fail per entry, and finally results; pause and
 * cancel may come at any point. prepare sets the shared state that the later calls depend on:
 * jobId, root, the job directory, the entry-to-path map and the running space reservation. File
 * data goes to a per-entry partial file at fixed chunk offsets, and each chunk is checkpointed in
 * the journal. complete verifies the whole partial and moves it to a name that does not clash with
 * anything else.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.crypto.Blake2b256Stream
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.TransferStore
import com.fenlefen.minedrop.store.Transfer_entry
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import com.fenlefen.minedrop.wire.TransferEntryState
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The opt-in covers the ByteArray.toHexString calls that turn digests into journal text.
 */
@OptIn(ExperimentalStdlibApi::class)
class FileTransferSink(
    destination: Path,
    override val manifest: TransferManifest,
    override val sender: DeviceIdentity,
    private val store: Store,
) : TransferSink {
    /**
     * Kept absolute and normalized so that the symlink checks in prepare and the comparison in
     * authorize work on a single form of the path.
     */
    private val destination = destination.toAbsolutePath().normalize()
    private val journal: TransferStore = store.transfers
    private val byId = manifest.entries.associateBy { it.id }
    /**
     * Lets allocateEntry look up a parent folder's entry by its relative path; with duplicate
     * keys, associateBy keeps the last entry.
     */
    private val byPath = manifest.entries.associateBy { it.relativePath }
    /**
     * Maps entry id to its saved path relative to root; it is rebuilt from the journal in prepare
     * and is the set that new names are checked against for clashes.
     */
    private val paths = mutableMapOf<String, String>()
    /**
     * jobId and root stay null until prepare or cancel sets them, and until then id() and base()
     * throw.
     */
    private var jobId: Long? = null
    private var root: Path? = null
    private var directory: String? = null
    /**
     * Stays null unless authorize succeeded; when null, the validate calls in writeChunk and
     * complete are skipped.
     */
    private var permission: ApprovedTransfer? = null
    /** Bytes that the entries prepared so far still have to receive. */
    private var committed = 0L
    private val ioSize = 1024 * 1024

    /**
     * Works before the destination exists, because canonicalDestination resolves links only in the
     * part of the path that already exists.
     */
    override suspend fun location(): String = io { canonicalDestination(destination).toString() }

    override suspend fun authorize(approved: ApprovedTransfer) {
        io {
            require(approved.direction == TransferDirection.RECEIVE) { "receive permission required" }
            approved.validate(sender, manifest)
            val selected = checkNotNull(approved.destination) { "receive permission has no destination" }
            // Both sides are canonicalized, so a symlinked or differently spelled path to the same
            // place still matches.
            require(canonicalDestination(Paths.get(selected)) == canonicalDestination(destination)) {
                "receive destination differs from approval"
            }
            permission = approved
        }
    }

    override suspend fun prepare(): List<TransferEntryState> = io {
        // A destination that is a link, or that exists but is not a directory, is refused before
        // anything is created.
        if (Files.isSymbolicLink(destination) ||
            (Files.exists(destination, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(destination, NOFOLLOW))
        ) throw IOException("invalid receive directory")
        Files.createDirectories(destination)
        root = destination.toRealPath()
        val job = journal.begin(manifest, sender, TransferDirection.RECEIVE, base().toString())
        jobId = job.id
        // A directory already stored on the job is reused, so a resumed receive writes into the
        // same folder.
        directory = job.directory ?: allocateDirectory(job.id)
        ensureDirectory(checkNotNull(directory))
        journal.entries(job.id).forEach { record -> record.saved_path?.let { paths[record.entry_id] = it } }
        if (job.state != TransferJobState.COMPLETED.name) journal.state(job.id, TransferJobState.TRANSFERRING)
        // The reservation is rebuilt from zero on each prepare, and each prepareEntry call below
        // adds what its entry still needs.
        committed = 0L
        // Parents need not come before children in the manifest, because allocateEntry allocates a
        // missing parent folder first.
        manifest.entries.map(::prepareEntry).also { permission?.let { value -> journal.approve(job.id, value) } }
    }

    /**
     * Returns either a stored final result (verified or failed) or the list of chunks that are
     * still valid, so the sender knows which data to resend.
     */
    private fun prepareEntry(entry: TransferEntry): TransferEntryState {
        var record = journal.entry(id(), entry.id)
        // A verified record is checked again on disk: a folder must still be a directory, and a
        // file must still match its size and digest. Otherwise the entry is reset, its path is
        // dropped and it is received again.
        if (record.state == "VERIFIED") {
            val saved = record.saved_path?.let(::safePath)
            val verified = if (entry.kind == TransferContentKind.FOLDER) {
                saved != null && Files.isDirectory(saved, NOFOLLOW)
            } else {
                saved != null && Files.isRegularFile(saved, NOFOLLOW) &&
                    record.digest?.let { matches(saved, record.bytes, it) } == true
            }
            if (verified) return TransferEntryState(entry.id, record.stored())
            if (entry.kind != TransferContentKind.FOLDER) deletePartial(entry.id)
            journal.state(id(), TransferJobState.TRANSFERRING)
            journal.reset(id(), entry.id, true)
            journal.clearChunks(id(), entry.id)
            paths.remove(entry.id)
            record = journal.entry(id(), entry.id)
        }
        // Only CORRUPT failures are retried, and only while the job is not COMPLETED; any other
        // failure is returned as stored.
        if (record.state == "FAILED") {
            if (record.failure != TransferFailure.CORRUPT.name || journal.get(id()).state == TransferJobState.COMPLETED.name)
                return TransferEntryState(entry.id, record.stored())
            journal.reset(id(), entry.id)
            record = journal.entry(id(), entry.id)
        }
        return try {
            val path = allocateEntry(entry)
            if (entry.kind == TransferContentKind.FOLDER) {
                ensureDirectory(path)
                val result = TransferItemResult(entry.id, TransferItemStatus.VERIFIED, 0, path)
                journal.result(id(), result)
                return TransferEntryState(entry.id, result)
            }
            // complete stages the digest before it publishes, so a non-verified record that has a
            // digest and a matching file at the saved path means the publish already happened and
            // only the result needs recording.
            val digest = record.digest
            if (digest != null && Files.isRegularFile(safePath(path), NOFOLLOW) &&
                matches(safePath(path), record.bytes, digest)
            ) {
                val result = TransferItemResult(entry.id, TransferItemStatus.VERIFIED, record.bytes, path)
                journal.result(id(), result, digest)
                deletePartial(entry.id)
                journal.clearChunks(id(), entry.id)
                return TransferEntryState(entry.id, result)
            }
            // If the saved path and the partial are one file, the entry is not accepted; the
            // partial, its checkpoints and its path are dropped and a new name is allocated, so
            // the file is received from scratch.
            if (
                digest != null &&
                Files.exists(safePath(path), NOFOLLOW) &&
                Files.exists(partial(entry.id), NOFOLLOW) &&
                Files.isSameFile(safePath(path), partial(entry.id))
            ) {
                deletePartial(entry.id)
                journal.clearChunks(id(), entry.id)
                journal.reset(id(), entry.id, true)
                paths.remove(entry.id)
                allocateEntry(entry)
            }
            // With a known size, a checkpoint must start inside the file and be a full chunk or
            // exactly the tail. For a 20 MiB file, index 2 starts at 16 MiB and must be 4 MiB. Its
            // bytes are then re-read and re-hashed, and any that fail are removed from the
            // journal.
            val checkpoints = journal.chunks(id(), entry.id).filter { chunk ->
                val expected = entry.size?.let { total ->
                    val offset = chunk.index.toLong() * TRANSFER_CHUNK
                    offset < total && chunk.size == minOf(TRANSFER_CHUNK, total - offset).toInt()
                } ?: true
                val valid = expected &&
                    readChunk(entry.id, chunk.index, chunk.size)?.let { Blake2b.hash256(it).toHexString() == chunk.digest } == true
                if (!valid) journal.removeChunk(id(), entry.id, chunk.index)
                valid
            }
            // The partial is cut back to the end of the highest valid chunk; with chunks 0 and 2
            // of that 20 MiB file left, it is truncated at 20 MiB and chunk 1 stays a gap that
            // must be resent.
            partial(entry.id).takeIf { Files.exists(it, NOFOLLOW) }?.let { part ->
                FileChannel.open(part, StandardOpenOption.WRITE, NOFOLLOW).use { channel ->
                    channel.truncate(checkpoints.maxOfOrNull { it.index.toLong() * TRANSFER_CHUNK + it.size } ?: 0L)
                }
            }
            // Bytes still to arrive; for an unknown size this is null, which skips the space check
            // and adds nothing to committed.
            val remaining = entry.size?.let { it - checkpoints.sumOf { chunk -> chunk.size.toLong() } }
            // Free space less the reserve and what earlier entries still need is clamped at zero
            // before the comparison. With 100 MiB free, at most 36 MiB may remain to be received.
            if (remaining != null && remaining > 0 &&
                remaining > (availableTransferSpace(base()) - TRANSFER_RESERVE - committed).coerceAtLeast(0L)
            ) {
                return TransferEntryState(entry.id, failEntry(entry.id, TransferFailure.NO_SPACE))
            }
            committed += remaining ?: 0L
            TransferEntryState(entry.id, checkpoints)
        } catch (e: IOException) {
            TransferEntryState(entry.id, failEntry(entry.id, storageReason()))
        }
    }

    override suspend fun writeChunk(entryId: String, index: Int, data: ByteArray, digest: ByteArray) {
        io {
            // The approval is checked again on every chunk, not only once in authorize.
            permission?.validate(sender, manifest)
            val entry = fileEntry(entryId)
            // The digest must be 32 bytes, the BLAKE2b-256 output length.
            require(index >= 0 && index < Int.MAX_VALUE && data.isNotEmpty() &&
                data.size <= TRANSFER_CHUNK && digest.size == 32
            ) { "invalid transfer chunk" }
            // The offset is computed as Long: index 300 gives 2,516,582,400, which would overflow
            // Int.
            val offset = index.toLong() * TRANSFER_CHUNK
            // For a 10 MiB entry, index 1 starts at 8 MiB and may carry at most 2 MiB.
            entry.size?.let { require(offset < it && data.size <= it - offset) { "chunk exceeds manifest" } }
            // This per-chunk check compares only against this chunk's size plus the reserve, not
            // against committed.
            if (availableTransferSpace(base()) < data.size + TRANSFER_RESERVE)
                throw TransferStorageException(TransferFailure.NO_SPACE, "receive disk is full")
            ensureDirectory(partialDirectory())
            FileChannel.open(partial(entryId), StandardOpenOption.CREATE, StandardOpenOption.WRITE, NOFOLLOW).use { channel ->
                val buffer = ByteBuffer.wrap(data)
                var position = offset
                // A positional write can write fewer bytes than asked, so it is repeated until the
                // buffer is empty.
                while (buffer.hasRemaining()) {
                    val written = channel.write(buffer, position)
                    if (written <= 0) throw IOException("chunk write made no progress")
                    position += written
                }
                // Data reaches the disk before the checkpoint below is recorded, so the journal
                // never lists a chunk that was not stored.
                channel.force(false)
            }
            journal.chunk(id(), entryId, TransferChunkCheckpoint(index, data.size, digest.toHexString()))
            journal.reset(id(), entryId)
        }
    }

    /**
     * Verifies the whole partial, publishes it under the entry's allocated name, and records it as
     * VERIFIED.
     */
    override suspend fun complete(entryId: String, size: Long, digest: ByteArray): TransferItemResult = io {
        val entry = fileEntry(entryId)
        require(size >= 0 && digest.size == 32 && (entry.size == null || entry.size == size)) {
            "completion does not match manifest"
        }
        ensureDirectory(partialDirectory())
        val part = partial(entryId)
        // An empty file sends no chunks, so its partial is created here and then verified against
        // the empty digest.
        if (!Files.exists(part, NOFOLLOW) && size == 0L)
            FileChannel.open(part, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, NOFOLLOW).close()
        if (!Files.isRegularFile(part, NOFOLLOW) || !matches(part, size, digest)) {
            return@io failEntry(entryId, TransferFailure.CORRUPT)
        }
        // The partial is synced and its digest staged before publishing, which is what lets
        // prepareEntry finish a publish that was cut short.
        FileChannel.open(part, StandardOpenOption.WRITE, NOFOLLOW).use { it.force(true) }
        journal.stageDigest(id(), entryId, size, digest)
        permission?.validate(sender, manifest)
        // Throws if prepare did not allocate a path for this entry; io turns that into a
        // TransferStorageException.
        var selected = paths.getValue(entryId)
        while (true) {
            val target = safePath(selected)
            try {
                publishTransferFile(part, target)
                break
            } catch (e: FileAlreadyExistsException) {
                paths.remove(entryId)
                journal.reset(id(), entryId, true)
                selected = allocateEntry(entry)
                journal.stageDigest(id(), entryId, size, digest)
            }
        }
        TransferItemResult(entryId, TransferItemStatus.VERIFIED, size, selected).also {
            journal.result(id(), it, digest)
            deletePartial(entryId)
            journal.clearChunks(id(), entryId)
        }
    }

    /**
     * Deletes the partial and checkpoints and records a FAILED result with zero bytes.
     */
    override suspend fun fail(entryId: String, reason: TransferFailure): TransferItemResult = io {
        failEntry(entryId, reason)
    }

    override suspend fun results(): List<TransferItemResult> = io {
        // The job is marked COMPLETED only after every manifest entry has a result; otherwise
        // check throws and the state is left unchanged.
        journal.results(id()).also { check(it.size == manifest.entries.size) { "transfer has unfinished entries" } }
            .also { journal.state(id(), TransferJobState.COMPLETED) }
    }

    /**
     * Does nothing before prepare, and leaves a completed job or a user pause as it is; otherwise
     * it records a network pause.
     */
    override suspend fun pause() {
        io {
            jobId?.let {
                if (journal.get(it).state != TransferJobState.COMPLETED.name &&
                    journal.get(it).pause_reason != "USER"
                ) journal.state(it, TransferJobState.PAUSED, TransferPauseReason.NETWORK)
            }
        }
    }

    override suspend fun cancel() {
        io {
            // Cancel can run without prepare: it finds the stored job, requires the same manifest
            // digest and the same real destination root, and then sets root and jobId so that the
            // path checks work.
            if (jobId == null) {
                val job = journal.find(sender, TransferDirection.RECEIVE, manifest.transferId) ?: return@io
                require(job.manifest_digest == TransferBinding.of(manifest).manifestDigest) { "cancel manifest differs from stored transfer" }
                // With the destination gone there are no files to clean up, so only the job state
                // changes.
                if (!Files.exists(destination, NOFOLLOW)) {
                    journal.state(job.id, TransferJobState.CANCELLED)
                    return@io
                }
                val real = destination.toRealPath()
                require(real.toString() == job.destination_root && !Files.isSymbolicLink(destination)) {
                    "cancel destination changed"
                }
                root = real
                jobId = job.id
            }
            // Only partials and checkpoints of unverified files are removed; verified files and
            // all folders stay on disk.
            jobId?.let { job ->
                manifest.entries.filter { entry ->
                    entry.kind != TransferContentKind.FOLDER &&
                        journal.entry(job, entry.id).state != "VERIFIED"
                }.forEach {
                    deletePartial(it.id)
                    journal.clearChunks(job, it.id)
                }
                journal.state(job, TransferJobState.CANCELLED)
            }
        }
    }

    /**
     * The base name uses the first 8 bytes of a hash of the sender's key and the manifest digest,
     * so it is 16 hex characters and is the same for every receive of that manifest from that
     * sender.
     */
    private fun allocateDirectory(job: Long): String {
        val base = "MineDrop-${Blake2b.hash256(sender.staticPublic + TransferBinding.of(manifest).manifestDigest.encodeToByteArray()).copyOfRange(0, 8).toHexString()}"
        var selected = base
        var attempt = 1
        while (true) {
            try {
                // Creation itself is the clash test: if the directory exists, the next suffix is
                // tried.
                createDirectory(safePath(selected))
                return journal.directory(job, selected)
            } catch (e: FileAlreadyExistsException) {
                selected = SafeName.withSuffix(base, attempt)
                attempt += 1
            }
        }
    }

    /**
     * Returns the cached path if there is one; otherwise it allocates the parent first,
     * recursively, and then a name under it that clashes neither with other allocated paths nor
     * with anything on disk.
     */
    private fun allocateEntry(entry: TransferEntry): String {
        paths[entry.id]?.let { return it }
        val parentPath = entry.relativePath.substringBeforeLast('/', "")
        val parent = if (parentPath.isEmpty()) checkNotNull(directory) else allocateEntry(byPath.getValue(parentPath))
        ensureDirectory(parent)
        val name = SafeName.file(entry.relativePath.substringAfterLast('/'))
        // Keys ignore case and Unicode composition, so "Photo.JPG" counts as taken when
        // "photo.jpg" is already allocated.
        val existing = paths.values.mapTo(mutableSetOf(), ::pathKey)
        var selected = "$parent/$name"
        var attempt = 1
        while (pathKey(selected) in existing || Files.exists(safePath(selected), NOFOLLOW)) {
            selected = "$parent/${SafeName.withSuffix(name, attempt)}"
            attempt += 1
        }
        // Folders are made here, and a race on the name moves to the next suffix. A file is only
        // given a name here; the file itself appears when complete publishes it.
        if (entry.kind == TransferContentKind.FOLDER) {
            while (true) {
                try {
                    createDirectory(safePath(selected))
                    break
                } catch (e: FileAlreadyExistsException) {
                    selected = "$parent/${SafeName.withSuffix(name, attempt)}"
                    attempt += 1
                }
            }
        }
        return journal.path(id(), entry.id, selected).also { paths[entry.id] = it }
    }

    private fun failEntry(entryId: String, reason: TransferFailure): TransferItemResult {
        // An id not in the manifest throws IllegalStateException.
        val entry = checkNotNull(byId[entryId]) { "unknown transfer entry" }
        if (entry.kind != TransferContentKind.FOLDER) deletePartial(entryId)
        journal.clearChunks(id(), entryId)
        return TransferItemResult(entryId, TransferItemStatus.FAILED, 0, failure = reason).also { journal.result(id(), it) }
    }

    /**
     * Partials live in a hidden per-job folder inside root; the file name is the hex digest of the
     * entry id, which gives every id a fixed 64-character name.
     */
    private fun partialDirectory() = ".minedrop-transfer/${id()}"
    private fun partial(entryId: String) =
        safePath("${partialDirectory()}/${Blake2b.hash256(entryId.encodeToByteArray()).toHexString()}.part")

    private fun deletePartial(entryId: String) = partial(entryId).takeIf { Files.exists(it, NOFOLLOW) }?.let(Files::delete)
    private fun base() = checkNotNull(root) { "receive sink is not prepared" }
    private fun id() = checkNotNull(jobId) { "receive sink is not prepared" }
    private fun fileEntry(entryId: String) = checkNotNull(byId[entryId]).also { require(it.kind != TransferContentKind.FOLDER) { "folder cannot carry data" } }

    /**
     * Returns null when the partial is missing, too short for the chunk, or hits end of file, so
     * prepareEntry drops that checkpoint.
     */
    private fun readChunk(entryId: String, index: Int, size: Int): ByteArray? {
        val part = partial(entryId)
        if (!Files.isRegularFile(part, NOFOLLOW)) return null
        return FileChannel.open(part, StandardOpenOption.READ, NOFOLLOW).use { channel ->
            val offset = index.toLong() * TRANSFER_CHUNK
            if (channel.size() < offset + size) return null
            val result = ByteArray(size)
            val buffer = ByteBuffer.wrap(result)
            var position = offset
            while (buffer.hasRemaining()) {
                val read = channel.read(buffer, position)
                when {
                    read < 0 -> return null
                    read == 0 -> throw IOException("partial read made no progress")
                    else -> position += read
                }
            }
            result
        }
    }

    private fun matches(path: Path, size: Long, expected: ByteArray): Boolean {
        // The size is compared first, so a file of the wrong size is never hashed.
        if (Files.size(path) != size) return false
        FileChannel.open(path, StandardOpenOption.READ, NOFOLLOW).use { channel ->
            Blake2b256Stream().use { digest ->
                val data = ByteArray(ioSize)
                val buffer = ByteBuffer.wrap(data)
                while (true) {
                    buffer.clear()
                    val read = channel.read(buffer)
                    when {
                        read < 0 -> break
                        read == 0 -> throw IOException("verification read made no progress")
                        else -> digest.update(if (read == data.size) data else data.copyOf(read))
                    }
                }
                return digest.finish().contentEquals(expected)
            }
        }
    }

    /**
     * Walks down from root one segment at a time, creating missing directories with owner-only
     * rights, and refuses any segment that is a link or not a directory.
     */
    private fun ensureDirectory(relative: String) {
        val target = safePath(relative)
        var current = base()
        for (segment in base().relativize(target)) {
            current = current.resolve(segment)
            if (!Files.exists(current, NOFOLLOW)) createDirectory(current)
            if (!Files.isDirectory(current, NOFOLLOW) || Files.isSymbolicLink(current)) {
                throw IOException("unsafe receive directory")
            }
        }
    }

    /**
     * Turns a relative journal or manifest path into a path under root. It refuses absolute paths,
     * "." and ".." segments, backslashes, links anywhere on the way, a root that is no longer its
     * own real path, and existing non-directories above the last segment.
     */
    private fun safePath(relative: String): Path {
        val path = Paths.get(relative)
        if (path.isAbsolute || path.any { it.toString() == "." || it.toString() == ".." } || '\\' in relative) {
            throw IOException("unsafe receive path")
        }
        val root = base()
        if (Files.isSymbolicLink(root) || root.toRealPath() != root) throw IOException("receive root changed")
        var current = root
        path.forEach {
            current = current.resolve(it)
            if (Files.isSymbolicLink(current)) throw IOException("receive path contains a symbolic link")
            // Only the last segment may be an existing regular file, such as a published entry.
            if (current != root.resolve(path) && Files.exists(current, NOFOLLOW) && !Files.isDirectory(current, NOFOLLOW)) {
                throw IOException("receive parent is not a directory")
            }
        }
        if (!current.normalize().startsWith(root)) throw IOException("receive path escapes destination")
        return current
    }

    /**
     * Composed and decomposed Unicode forms and case variants give the same key, so names that
     * many file systems treat as equal count as clashing.
     */
    private fun pathKey(path: String) = Normalizer.normalize(path, Normalizer.Form.NFC).lowercase(Locale.ROOT)
    /**
     * Goes up to the nearest existing ancestor, resolves that to its real path, and appends the
     * missing names again; if the link a points to b and a/x does not exist, a/x becomes b/x.
     */
    private fun canonicalDestination(path: Path): Path {
        var existing = path.toAbsolutePath().normalize()
        val missing = mutableListOf<String>()
        while (!Files.exists(existing, NOFOLLOW)) {
            missing += existing.fileName.toString()
            existing = existing.parent ?: throw IOException("receive destination has no existing parent")
        }
        var canonical = existing.toRealPath()
        missing.asReversed().forEach { canonical = canonical.resolve(it) }
        return canonical
    }

    private fun createDirectory(path: Path) {
        // On POSIX file systems new directories get rwx------, so only the owner can use them.
        if (path.fileSystem.supportedFileAttributeViews().contains("posix"))
            Files.createDirectory(
                path,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
            )
        else Files.createDirectory(path)
    }

    /**
     * Reports NO_SPACE only when root is known and its free space is below the reserve; if that
     * check itself fails, it reports IO_ERROR.
     */
    private fun storageReason(): TransferFailure =
        try {
            root?.takeIf { availableTransferSpace(it) < TRANSFER_RESERVE }?.let { TransferFailure.NO_SPACE } ?: TransferFailure.IO_ERROR
        } catch (e: Exception) {
            TransferFailure.IO_ERROR
        }

    /**
     * A saved path is returned only for VERIFIED records; state or failure names that the enums do
     * not know make valueOf throw.
     */
    private fun Transfer_entry.stored() = TransferItemResult(
        entry_id,
        TransferItemStatus.valueOf(state),
        bytes,
        saved_path.takeIf { state == "VERIFIED" },
        failure?.let(TransferFailure::valueOf),
    )

    /**
     * Runs the block on the IO dispatcher and lets cancellation and storage failures pass
     * unchanged; anything else, including failed require checks, is wrapped with a reason from
     * storageReason.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: TransferStorageException) {
            throw failure
        } catch (failure: Exception) {
            throw TransferStorageException(storageReason(), "receive storage operation failed", failure)
        }
    }

    private companion object {
        val NOFOLLOW = LinkOption.NOFOLLOW_LINKS

        // Fixed size of every chunk except a file's last one.
        const val TRANSFER_CHUNK = 8L * 1024 * 1024

        // Free space kept on the receive disk.
        const val TRANSFER_RESERVE = 64L * 1024 * 1024
    }
}
