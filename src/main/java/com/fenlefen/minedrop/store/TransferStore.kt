/*
 * Persists transfer drafts, transfer jobs, their per-entry progress and chunk checkpoints through
 * the generated database queries, and answers the resume-policy questions asked when a sender
 * reconnects. An outgoing selection is first stored as a draft keyed by transfer id with
 * `saveDraft`. `begin` then binds it to a trusted peer as a job and deletes the draft in the same
 * transaction. During a transfer, callers record paths, chunk checkpoints, staged digests, item
 * results and job state. `job` rebuilds the domain object from those rows. Each job is tied to its
 * content by the manifest digest from `TransferBinding`, which every later lookup compares
 * against.
 */
package com.fenlefen.minedrop.store

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.transfer.ApprovedTransfer
import com.fenlefen.minedrop.transfer.ContentReference
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferFailure
import com.fenlefen.minedrop.transfer.TransferItemResult
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferManifest
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.transfer.TransferRejection
import com.fenlefen.minedrop.transfer.TransferResumePolicy
import com.fenlefen.minedrop.transfer.TransferStats
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import com.fenlefen.minedrop.wire.TransferRequest
import com.fenlefen.minedrop.wire.MsgCodec

/**
 * The injected clock supplies every timestamp written here, so tests can fix time by passing a
 * constant lambda.
 */
class TransferStore(private val database: MineDropDb, private val clock: () -> Long) :
    TransferResumePolicy {
    private val queries = database.mineDropQueries
    /**
     * Creates the job row and one entry row per manifest entry inside one transaction, so a failed
     * check or insert leaves neither behind. Calling it again for the same remote, direction and
     * id only passes when digest, destination and sources are unchanged and the earlier job is not
     * terminal.
     */
    fun begin(
        manifest: TransferManifest,
        remote: DeviceIdentity,
        direction: TransferDirection,
        destination: String? = null,
        sources: Map<String, ContentReference> = emptyMap(),
    ): Transfer_job = database.transactionWithResult {
            // A send must carry exactly one source per non-folder entry: with entries a (file), b
            // (folder) and c (file), the keys must be {a, c}. A receive must carry none.
            require(
                if (direction == TransferDirection.SEND) {
                    sources.keys == manifest.entries.filter { it.kind != TransferContentKind.FOLDER }
                        .map { it.id }.toSet()
                } else {
                    sources.isEmpty()
                },
            ) { "stored sources do not match transfer direction" }
            // The peer must already be stored; its current name is copied into the job row.
            val peer = checkNotNull(queries.peerByKey(remote.staticPublic).executeAsOneOrNull()) {
                "transfer peer is not trusted"
            }
            val binding = TransferBinding.of(manifest)
            // Jobs are keyed by remote static key, direction and transfer id together, so the same
            // id may exist once per direction and peer.
            val existing = find(remote, direction, manifest.transferId)
            check(
                existing == null ||
                    (
                        existing.manifest_digest == binding.manifestDigest &&
                            existing.destination_root == destination
                        ),
            ) { "transfer id is already bound to different content or destination" }
            // For sends, the sources are compared against the ones stored on the existing job's
            // entries.
            check(
                existing == null ||
                    direction != TransferDirection.SEND ||
                    sources(existing.id) == sources,
            ) { "transfer sources changed after selection" }
            check(
                existing == null ||
                    existing.state !in setOf(
                        "CANCELLED",
                        "REJECTED",
                        "FAILED",
                    ),
            ) { "terminal transfer requires a new id" }
            // A pending draft with the same id must hold the same content and sources that are
            // being paired now.
            if (direction == TransferDirection.SEND) {
                queries.transferDraft(manifest.transferId).executeAsOneOrNull()?.let {
                    check(
                        it.manifest_digest == binding.manifestDigest &&
                            draftSources(manifest.transferId) == sources,
                    ) {
                        "draft content changed before pairing"
                    }
                    check(it.state !in setOf("CANCELLED", "FAILED")) { "terminal draft requires a new id" }
                }
            }
            queries.insertTransfer(
                manifest.transferId,
                remote.staticPublic,
                peer.name,
                direction.name,
                MsgCodec.encode(
                    TransferRequest(manifest),
                ),
                binding.manifestDigest,
                destination,
                clock(),
                clock(),
            )
            // The row is read back to obtain the database-assigned id, which the entry rows
            // reference.
            val job = checkNotNull(find(remote, direction, manifest.transferId))
            // Folder entries and every receive entry get a null token and version, because
            // `sources` has no key for them.
            manifest.entries.forEach {
                val source = sources[it.id]
                queries.insertTransferEntry(
                    job.id,
                    it.id,
                    it.relativePath,
                    it.kind.name,
                    it.size,
                    source?.token,
                    source?.version,
                )
            }
            // The draft is deleted only after the job and entries exist. Any earlier exception
            // rolls the transaction back and keeps the draft.
            if (direction == TransferDirection.SEND) queries.deleteTransferDraft(manifest.transferId)
            job
        }

    /**
     * Records an unpaired outgoing selection together with the address it will be sent to. Draft
     * rows and their source rows are written together in one transaction.
     */
    fun saveDraft(content: SelectedContent, target: ConnectionTarget, name: String) = database.transaction {
            require(content.readyToSend && name.isNotBlank()) { "draft is not ready" }
            // Nearby targets store their service id, and direct targets store their QR form.
            // `drafts` turns that text back into a target.
            val address = when (target) {
                is ConnectionTarget.Nearby -> target.serviceId
                is ConnectionTarget.Direct -> target.qr()
                is ConnectionTarget.LegacyQr -> error("legacy targets cannot send general content")
            }
            val manifest = content.manifest
            val binding = TransferBinding.of(manifest)
            val existing = queries.transferDraft(manifest.transferId).executeAsOneOrNull()
            // Re-saving is accepted only with identical digest, address and sources, so a draft id
            // stays bound to one selection and one target.
            check(
                existing == null ||
                    (
                        existing.manifest_digest == binding.manifestDigest &&
                            existing.target == address &&
                            draftSources(manifest.transferId) == content.sources
                        ),
            ) { "draft is already bound to different content or target" }
            // Once an outgoing job exists for this id, the draft cannot be recreated.
            check(queries.outgoingTransfer(manifest.transferId).executeAsOneOrNull() == null) { "draft was already paired" }
            queries.insertTransferDraft(
                manifest.transferId,
                address,
                name,
                MsgCodec.encode(
                    TransferRequest(manifest),
                ),
                binding.manifestDigest,
                clock(),
                clock(),
            )
            content.sources.forEach { (id, source) ->
                queries.insertTransferDraftSource(
                    manifest.transferId,
                    id,
                    source.token,
                    source.version,
                )
            }
        }

    fun draftName(transferId: String): String? = queries.transferDraft(transferId).executeAsOneOrNull()?.remote_name

    /**
     * Maps entry id to its stored token and version, in the same shape as
     * `SelectedContent.sources`, so the two maps can be compared with `==`.
     */
    private fun draftSources(transferId: String) = queries.transferDraftSources(transferId).executeAsList().associate {
        it.entry_id to ContentReference(it.source_token, it.source_version)
    }

    /**
     * Rebuilds every stored draft and fails if a stored manifest no longer matches its own id or
     * digest.
     */
    fun drafts(): List<TransferDraft> = queries.allTransferDrafts().executeAsList().map { row ->
            val manifest =
                (MsgCodec.decode(row.manifest) as TransferRequest).toManifest()
            check(
                manifest.transferId == row.transfer_id &&
                    TransferBinding.of(manifest).manifestDigest == row.manifest_digest,
            ) { "stored draft manifest changed" }
            // Drafts have no peer, no destination, no item results and no rejection yet, so only
            // state, pause reason and failure come from the row.
            val job = TransferJob.restore(
                manifest,
                TransferDirection.SEND,
                null,
                TransferJobState.valueOf(row.state),
                row.pause_reason?.let { TransferPauseReason.valueOf(it) },
                emptyList(),
                null,
                failure = row.failure?.let { TransferFailure.valueOf((it)) },
            )
            TransferDraft(
                job,
                SelectedContent(
                    manifest,
                    draftSources(
                        row.transfer_id,
                    ),
                ),
                if (row.target.startsWith("mdns:")) {
                    ConnectionTarget.Nearby(row.target)
                } else {
                    ConnectionTarget.parse(
                        row.target,
                    )
                },
                row.remote_name,
            )
        }

    /**
     * Writes a draft's state by transfer id. The require limits this to SEND jobs without a peer,
     * which is the form `drafts` produces.
     */
    fun draftState(job: TransferJob) {
        require(job.direction == TransferDirection.SEND && job.peer == null) { "only unpaired drafts have draft state" }
        queries.updateTransferDraftState(
            job.state.name,
            job.pauseReason?.name,
            job.failure?.name,
            clock(),
            job.transferId,
        )
    }

    fun find(remote: DeviceIdentity, direction: TransferDirection, transferId: String): Transfer_job? =
        queries.transferByKey(remote.staticPublic, direction.name, transferId).executeAsOneOrNull()

    /**
     * `executeAsOne` fails when no row exists, so callers of `get`, `manifest` and `job` must pass
     * an existing id.
     */
    fun get(id: Long): Transfer_job = queries.transferById(id).executeAsOne()
    fun all(): List<Transfer_job> = queries.allTransfers().executeAsList()
    fun manifest(id: Long): TransferManifest = (
            MsgCodec.decode(
                get(
                    id,
                ).manifest,
            ) as TransferRequest
        ).toManifest()

    fun entries(id: Long): List<Transfer_entry> = queries.transferEntries(id).executeAsList()
    fun entry(id: Long, entryId: String): Transfer_entry = queries.transferEntry(id, entryId).executeAsOne()
    /**
     * Only entries with a source token appear, so receive jobs and folder entries give an empty
     * map or omit those keys.
     */
    fun sources(id: Long) = entries(id).mapNotNull { entry ->
            entry.source_token?.let { token ->
                entry.entry_id to ContentReference(
                    token,
                    entry.source_version,
                )
            }
        }.toMap()

    /**
     * Stores the directory after path validation. It reads the row back and fails if the directory
     * is still null, for example when no job has this id.
     */
    fun directory(id: Long, relativePath: String): String = database.transactionWithResult {
            requireRelativePath(relativePath)
            queries.setTransferDirectory(relativePath, id)
            checkNotNull(get(id).directory)
        }

    /**
     * The first `entry` call fails on an unknown entry before anything is written, so a bad id
     * never produces a silent no-op update.
     */
    fun path(id: Long, entryId: String, relativePath: String): String = database.transactionWithResult {
            requireRelativePath(relativePath)
            entry(id, entryId)
            queries.setTransferPath(relativePath, id, entryId)
            checkNotNull(entry(id, entryId).saved_path)
        }

    fun state(
        id: Long,
        state: TransferJobState,
        pauseReason: TransferPauseReason? = null,
        rejection: TransferRejection? = null,
        failure: TransferFailure? = null,
    ) {
        // A pause reason is required exactly when the state is PAUSED. For example, PAUSED with a
        // null reason fails, and so does TRANSFERRING with USER.
        require((state == TransferJobState.PAUSED) == (pauseReason != null)) { "pause reason does not match state" }
        queries.updateTransferState(
            state.name,
            pauseReason?.name,
            rejection?.name,
            failure?.name,
            clock(),
            id,
        )
    }

    /**
     * Combines the job row, the decoded manifest and the non-pending item results into a restored
     * `TransferJob`.
     */
    fun job(id: Long): TransferJob {
        val job = get(id)
        return TransferJob.restore(
            manifest(id),
            TransferDirection.valueOf(job.direction),
            DeviceIdentity(
                job.remote_key,
            ),
            TransferJobState.valueOf(job.state),
            job.pause_reason?.let { TransferPauseReason.valueOf(it) },
            results(id),
            job.rejection?.let { TransferRejection.valueOf(it) },
            job.failure?.let { TransferFailure.valueOf(it) },
        )
    }

    /**
     * Both recovery queries run in one transaction, so jobs and drafts are recovered together or
     * not at all.
     */
    fun recoverInterrupted() = database.transaction {
            queries.recoverTransfers(clock())
            queries.recoverTransferDrafts(clock())
        }

    /**
     * Checks that the approval refers to this job's direction and remote identity. It validates
     * against the stored manifest both before and after recording the trust epoch. If any check
     * throws, the transaction rolls the epoch write back.
     */
    fun approve(id: Long, approved: ApprovedTransfer) = database.transaction {
            val job = get(id)
            check(job.direction == approved.direction.name && DeviceIdentity(job.remote_key) == approved.remoteIdentity) {
                "approval does not match transfer job"
            }
            approved.validate(
                approved.remoteIdentity,
                manifest(
                    id,
                ),
            )
            queries.approveTransfer(approved.trustEpoch, id)
            approved.validate(
                approved.remoteIdentity,
                manifest(
                    id,
                ),
            )
        }

    /**
     * Resuming requires a stored peer, a receive job with the same digest, and an approval epoch
     * equal to the peer's current trust epoch. The job must also not be paused by the user or a
     * restart, and must be in one of the listed live or completed states. For example, after the
     * peer's trust epoch changes, an old approval no longer allows resuming.
     */
    override fun canResume(sender: DeviceIdentity, manifest: TransferManifest): Boolean {
        val peer = queries.peerByKey(sender.staticPublic).executeAsOneOrNull() ?: return false
        val job = find(
            sender,
            TransferDirection.RECEIVE,
            manifest.transferId,
        ) ?: return false
        return job.manifest_digest == TransferBinding.of(manifest).manifestDigest &&
            job.approval_epoch == peer.trust_epoch &&
            job.pause_reason !in setOf("USER", "PROCESS_RESTART") &&
            job.state in setOf("PAUSED", "CONNECTING", "TRANSFERRING", "VERIFYING", "COMPLETED")
    }

    /**
     * Returns the saved destination only when the offered manifest matches the stored digest, so
     * altered content never reuses an earlier destination.
     */
    override fun destination(sender: DeviceIdentity, manifest: TransferManifest): String? {
        val job = find(sender, TransferDirection.RECEIVE, manifest.transferId) ?: return null
        return if (job.manifest_digest == TransferBinding.of(manifest).manifestDigest) {
            job.destination_root
        } else {
            null
        }
    }

    /**
     * Digest mismatch and terminal states are checked first and yield DECLINED. A job paused by
     * the user or a process restart yields BUSY, and anything else yields no rejection.
     */
    override fun rejection(sender: DeviceIdentity, manifest: TransferManifest): TransferRejection? {
        val job = find(sender, TransferDirection.RECEIVE, manifest.transferId) ?: return null
        return when {
            job.manifest_digest != TransferBinding.of(manifest).manifestDigest || job.state in setOf(
                "CANCELLED",
                "FAILED",
                "REJECTED",
            ) -> TransferRejection.DECLINED

            job.state == "PAUSED" && job.pause_reason in setOf("USER", "PROCESS_RESTART") -> TransferRejection.BUSY
            else -> null
        }
    }

    /**
     * Digests are stored as raw bytes and exposed as hex. `chunk` performs the reverse conversion
     * with `hexToByteArray`.
     */
    fun chunks(id: Long, entryId: String): List<TransferChunkCheckpoint> =
        queries.transferChunks(id, entryId).executeAsList().map {
            TransferChunkCheckpoint(
                it.idx.toInt(),
                it.size.toInt(),
                it.digest.toHexString(),
            )
        }

    fun chunk(id: Long, entryId: String, checkpoint: TransferChunkCheckpoint) = queries.putTransferChunk(
            id,
            entryId,
            checkpoint.index.toLong(),
            checkpoint.size.toLong(),
            checkpoint.digest.hexToByteArray(),
        )

    fun removeChunk(id: Long, entryId: String, index: Int) = queries.removeTransferChunk(
            id,
            entryId,
            index.toLong(),
        )

    fun clearChunks(id: Long, entryId: String) = queries.removeTransferChunks(id, entryId)
    /**
     * Resets one entry, optionally also clearing its saved path.
     */
    fun reset(id: Long, entryId: String, clearPath: Boolean = false) =
        queries.resetTransferEntry((clearPath), id, entryId)

    fun stageDigest(id: Long, entryId: String, bytes: Long, digest: ByteArray) {
        // Staged digests must be exactly 32 bytes with a non-negative byte count.
        require(bytes >= 0 && digest.size == 32) { "invalid staged digest" }
        queries.stageTransferDigest(digest, bytes, id, entryId)
    }

    /**
     * RETRYABLE results are never stored, and the byte count may not exceed a known entry size. A
     * VERIFIED result must match the size exactly and use the path reserved earlier through
     * `path`. For example, with size 100, VERIFIED with 90 bytes fails, while FAILED with 90 is
     * accepted.
     */
    fun result(id: Long, result: TransferItemResult, digest: ByteArray? = null) {
        val entry = entry(id, result.entryId)
        require(result.status != TransferItemStatus.RETRYABLE && (entry.size == null || result.bytes <= entry.size)) { "invalid stored result" }
        if (result.status == TransferItemStatus.VERIFIED) {
            require(result.savedPath != null && (entry.size == null || result.bytes == entry.size)) { "invalid verified result" }
            require(result.savedPath == entry.saved_path) { "result path was not reserved" }
            require(digest == null || digest.size == 32) { "invalid result digest" }
        }
        queries.setTransferResult(
            result.status.name,
            result.bytes,
            result.failure?.name,
            digest,
            id,
            result.entryId,
        )
    }

    /**
     * Pending entries are skipped, and the saved path is reported only for VERIFIED entries, even
     * if a path was reserved for others.
     */
    fun results(id: Long): List<TransferItemResult> = entries(id).filter { it.state != "PENDING" }.map {
            TransferItemResult(
                it.entry_id,
                TransferItemStatus.valueOf(
                    it.state,
                ),
                it.bytes,
                it.saved_path.takeIf {
                        _ ->
                    it.state == "VERIFIED"
                },
                it.failure?.let {
                        failure ->
                    TransferFailure.valueOf(failure)
                },
            )
        }

    fun importLegacy(
        sourceId: String,
        direction: TransferDirection,
        peerName: String,
        finishedAt: Long,
        stats: TransferStats,
        completed: Boolean = true,
    ) {
        // Validates one imported history record before writing it; `completed` is stored as 1 or
        // 0.
        require(
            sourceId.isNotBlank() &&
                peerName.isNotBlank() &&
                finishedAt >= 0,
        ) { "invalid legacy transfer" }
        require(
            stats.sent >= 0 &&
                stats.skipped >= 0 &&
                stats.failed >= 0 &&
                stats.bytes >= 0,
        ) { "invalid legacy transfer statistics" }
        queries.importLegacyTransfer(
            sourceId,
            direction.name,
            peerName,
            finishedAt,
            stats.sent.toLong(),
            stats.skipped.toLong(),
            stats.failed.toLong(),
            stats.bytes,
            if (completed) 1 else 0,
        )
    }

    /**
     * Imports a batch in one transaction, so a single invalid record rolls back the whole batch.
     * Each field is prefixed with its UTF-8 byte length, so "AB" becomes "2:AB". Two different
     * field lists therefore cannot join into the same signature string.
     */
    fun importLegacyRecords(namespace: String, records: List<LegacyTransferRecord>) = database.transaction {
            require(namespace.isNotBlank()) { "legacy history namespace is empty" }
            val occurrences = linkedMapOf<String, Int>()
            records.forEach { record ->
                val signature = listOf(
                    record.direction.name,
                    record.peerName,
                    record.finishedAt.toString(),
                    record.stats.sent.toString(),
                    record.stats.skipped.toString(),
                    record.stats.failed.toString(),
                    record.stats.bytes.toString(),
                    record.completed.toString(),
                ).joinToString("") { field ->
                    val bytes = field.encodeToByteArray()
                    "${bytes.size}:$field"
                }
                // The hashed signature is computed from the original peer name, before the
                // blank-name fallback below is applied.
                val base = Blake2b.hash256(signature.encodeToByteArray()).toHexString()
                // Identical records share a hash, so a per-hash counter makes their ids distinct:
                // the first gets ordinal 0 and the next gets 1. Importing the same list again in
                // the same order reproduces the same ids.
                val ordinal = occurrences[base] ?: 0
                occurrences[base] = ordinal + 1
                importLegacy(
                    "$namespace:$base:$ordinal",
                    record.direction,
                    record.peerName.ifBlank { "İsimsiz cihaz" },
                    record.finishedAt,
                    record.stats,
                    record.completed,
                )
            }
        }

    fun legacy(): List<Transfer_legacy> = queries.legacyTransfers().executeAsList()
    /**
     * Accepts only forward-slash relative paths with no empty, "." or ".." segment. That rejects a
     * leading or trailing slash and "a//b", and a first segment such as "C:" is also refused. For
     * example, "docs/a.txt" passes, while "a/../b" and "/etc" fail.
     */
    private fun requireRelativePath(value: String) = require(
        value.isNotBlank() &&
            '\\' !in
            value &&
            value.split('/').all { it.isNotEmpty() && it != "." && it != ".." } &&
            (value.length < 2 || !value[0].isLetter() || value[1] != ':'),
    ) {
        "invalid saved path"
    }
}
