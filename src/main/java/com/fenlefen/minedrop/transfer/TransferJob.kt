/*
 * Models one transfer as an immutable state machine: each call to transition checks the current
 * state against the event and returns a new TransferJob, leaving the receiver unchanged. Outgoing
 * jobs move through DRAFT, QUEUED, CONNECTING, an optional AWAITING_VERIFICATION,
 * AWAITING_ACCEPTANCE, TRANSFERRING and VERIFYING to COMPLETED, while incoming jobs begin at
 * AWAITING_ACCEPTANCE. Progress and final results are checked against the manifest's entries and
 * sizes. Pause, Fail and Cancel can interrupt from many states. restore rebuilds a job from stored
 * fields and sends COMPLETED jobs back through the Finish checks.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity

/**
 * Immutable transfer job state machine. Outbound jobs start as drafts; inbound jobs start awaiting
 * local acceptance from a verified peer.
 */
class TransferJob private constructor(
    val manifest: TransferManifest,
    val direction: TransferDirection,
    val state: TransferJobState,
    val peer: DeviceIdentity? = null,
    val progress: TransferProgress = TransferProgress(),
    val pauseReason: TransferPauseReason? = null,
    val rejection: TransferRejection? = null,
    val failure: TransferFailure? = null,
    val results: List<TransferItemResult> = emptyList(),
) {
    /**
     * Incoming identifiers include the sender's static public key in addition to the transfer identifier.
     */
    val id: String
        get() = if (direction == TransferDirection.SEND) transferId else "receive:${checkNotNull(peer).staticPublic.toHexString()}:$transferId"
    val transferId: String get() = manifest.transferId
    /**
     * True for COMPLETED, REJECTED, FAILED and CANCELLED, after which transition refuses every
     * event.
     */
    val terminal: Boolean get() = state in terminalStates

    fun transition(event: TransferJobEvent): TransferJob {
        // Runs before any event is matched, so even Fail and Cancel throw once the job is
        // terminal.
        check(!terminal) { "transfer $transferId is terminal: $state" }
        return when (event) {
            TransferJobEvent.Queue -> {
                expect(TransferJobState.DRAFT)
                next(TransferJobState.QUEUED)
            }
            TransferJobEvent.Connect -> {
                expect(TransferJobState.QUEUED)
                next(TransferJobState.CONNECTING)
            }
            TransferJobEvent.VerificationRequired -> {
                expect(TransferJobState.CONNECTING)
                next(TransferJobState.AWAITING_VERIFICATION)
            }
            is TransferJobEvent.IdentityVerified -> {
                expect(TransferJobState.CONNECTING, TransferJobState.AWAITING_VERIFICATION)
                // A peer already known, such as one passed to outgoing, must match the verified
                // identity exactly.
                check(peer == null || peer == event.identity) { "transfer peer changed" }
                // Builds a new job rather than calling next, so progress returns to its default
                // and the verified identity becomes the peer.
                TransferJob(manifest, direction, TransferJobState.AWAITING_ACCEPTANCE, peer = event.identity)
            }
            TransferJobEvent.Accepted -> {
                expect(TransferJobState.AWAITING_ACCEPTANCE)
                next(TransferJobState.TRANSFERRING)
            }
            is TransferJobEvent.Progress -> {
                expect(TransferJobState.TRANSFERRING)
                // Byte and item counts may only grow, so a repeated or stale report that goes
                // backwards throws.
                check(event.progress.bytes >= progress.bytes && event.progress.processedItems >= progress.processedItems) { "transfer progress moved backwards" }
                val totalBytes = manifest.totalBytes
                // A null manifest total means the size is unknown, and only then is the byte bound
                // skipped.
                check(totalBytes == null || event.progress.bytes <= totalBytes) { "progress exceeds manifest size" }
                check(event.progress.processedItems <= manifest.entries.size) { "progress exceeds item count" }
                val entryId = event.progress.currentEntryId
                if (entryId != null) {
                    // The current entry must exist in the manifest and must not be a FOLDER.
                    check(manifest.entries.any { it.id == entryId && it.kind != TransferContentKind.FOLDER }) { "progress references an unreadable entry" }
                }
                // The state stays TRANSFERRING and only the progress is replaced.
                TransferJob(manifest, direction, state, peer, progress = event.progress)
            }
            TransferJobEvent.VerifyContent -> {
                expect(TransferJobState.TRANSFERRING)
                next(TransferJobState.VERIFYING)
            }
            is TransferJobEvent.Finish -> {
                expect(TransferJobState.VERIFYING)
                val resultsByEntry = event.results.associateBy { it.entryId }
                // Each manifest entry needs exactly one result; with entries a and b, results for
                // a and a collapse to one key and fail the size check.
                check(resultsByEntry.size == event.results.size && resultsByEntry.keys == manifest.entries.map { it.id }.toSet()) { "results do not match manifest" }
                val bytes = manifest.entries.fold(0L) { total, entry ->
                    val result = resultsByEntry.getValue(entry.id)
                    check(entry.size == null || result.bytes <= entry.size) { "result exceeds entry size" }
                    // A VERIFIED result must carry exactly the entry's size when that size is
                    // known; other statuses may fall short.
                    check(result.status != TransferItemStatus.VERIFIED || entry.size == null || result.bytes == entry.size) { "verified entry size mismatch" }
                    // On the receiving side, a verified item must record where it was saved.
                    check(direction != TransferDirection.RECEIVE || result.status != TransferItemStatus.VERIFIED || result.savedPath != null) { "received entry has no final path" }
                    // Checks that the addition cannot overflow before adding; for example, entries
                    // of size 10 and null with results of 10 and 4 give a total of 14.
                    check(result.bytes <= Long.MAX_VALUE - total) { "result size overflow" }
                    total + result.bytes
                }
                // The completed progress is the summed bytes with one processed item per result,
                // for example (14, 2).
                TransferJob(manifest, direction, TransferJobState.COMPLETED, peer, progress = TransferProgress(bytes, resultsByEntry.size), results = event.results.toList())
            }
            is TransferJobEvent.Reject -> {
                expect(TransferJobState.AWAITING_ACCEPTANCE)
                // Only a job awaiting acceptance can be rejected, and its progress and peer are
                // kept.
                TransferJob(manifest, direction, TransferJobState.REJECTED, peer, progress, rejection = event.reason)
            }
            is TransferJobEvent.Pause -> {
                expect(
                    TransferJobState.QUEUED, TransferJobState.CONNECTING, TransferJobState.AWAITING_VERIFICATION,
                    TransferJobState.AWAITING_ACCEPTANCE, TransferJobState.TRANSFERRING,
                    TransferJobState.VERIFYING, TransferJobState.PAUSED,
                )
                // PAUSED is also an allowed source state, so pausing again replaces the reason.
                // DRAFT cannot be paused.
                TransferJob(manifest, direction, TransferJobState.PAUSED, peer, progress, pauseReason = event.reason)
            }
            is TransferJobEvent.Resume -> {
                expect(TransferJobState.PAUSED)
                // An automatic resume is allowed only after a BACKGROUND or NETWORK pause, while a
                // manual resume works for any reason. The job always reconnects.
                check(!event.automatic || pauseReason in setOf(TransferPauseReason.BACKGROUND, TransferPauseReason.NETWORK)) { "transfer requires manual resume" }
                next(TransferJobState.CONNECTING)
            }
            is TransferJobEvent.Fail -> TransferJob(manifest, direction, TransferJobState.FAILED, peer, progress, failure = event.reason)
            // Any non-terminal state can be cancelled.
            TransferJobEvent.Cancel -> next(TransferJobState.CANCELLED)
        }
    }

    private fun expect(vararg allowed: TransferJobState) {
        check(state in allowed) { "unexpected transfer state: $state" }
    }

    /**
     * Carries over manifest, direction, peer and progress, but resets pauseReason, rejection,
     * failure and results, which is how Resume clears the pause reason.
     */
    private fun next(state: TransferJobState) = TransferJob(
        manifest, direction, state, peer,
        progress = progress,
    )

    companion object {
        private val terminalStates = setOf(
            TransferJobState.COMPLETED, TransferJobState.REJECTED, TransferJobState.FAILED, TransferJobState.CANCELLED,
        )

        // A peer may be supplied when it was verified before the job was created.
        fun outgoing(manifest: TransferManifest, verifiedPeer: DeviceIdentity? = null): TransferJob =
            TransferJob(manifest, TransferDirection.SEND, TransferJobState.DRAFT, peer = verifiedPeer)
        // Incoming jobs always have a peer, which id relies on.
        fun incoming(manifest: TransferManifest, verifiedPeer: DeviceIdentity): TransferJob =
            TransferJob(manifest, TransferDirection.RECEIVE, TransferJobState.AWAITING_ACCEPTANCE, peer = verifiedPeer)

        /**
         * Recreates a job from persisted state. Completed jobs are revalidated through the Finish transition.
         */
        internal fun restore(
            manifest: TransferManifest,
            direction: TransferDirection,
            peer: DeviceIdentity?,
            state: TransferJobState,
            pauseReason: TransferPauseReason?,
            results: List<TransferItemResult>,
            rejection: TransferRejection?,
            failure: TransferFailure?,
        ): TransferJob {
            // A stored job is PAUSED exactly when it has a pause reason.
            require((state == TransferJobState.PAUSED) == (pauseReason != null)) { "stored pause reason does not match state" }
            // A job without a peer is accepted only for sending, with no results, and only in
            // states reached before verification or in PAUSED, FAILED or CANCELLED.
            require(peer != null || (
                direction == TransferDirection.SEND &&
                    results.isEmpty() && state in setOf(
                        TransferJobState.DRAFT,
                        TransferJobState.QUEUED,
                        TransferJobState.CONNECTING,
                        TransferJobState.AWAITING_VERIFICATION,
                        TransferJobState.PAUSED,
                        TransferJobState.FAILED,
                        TransferJobState.CANCELLED,
                    )
                )) { "unverified job cannot contain transfer results" }
            if (state == TransferJobState.COMPLETED) {
                // Reuse the ordinary verifying transition so stored results cannot bypass contract validation.
                return with(TransferJob(manifest, direction, TransferJobState.VERIFYING, peer)) {
                    this.transition(TransferJobEvent.Finish(results))
                }
            }
            // For jobs that are not complete, results must be unique per entry and name only
            // manifest entries, but they need not cover every entry.
            val resultIdentifiers = results.map { it.entryId }
            require(resultIdentifiers.distinct().size == results.size &&
                results.all { result -> manifest.entries.any { it.id == result.entryId } }) { "stored results do not match manifest" }
            // Progress is rebuilt from the stored results as their summed bytes and their count.
            val progress = TransferProgress(results.fold(0L) { total, result -> total + result.bytes }, results.size)
            return TransferJob(
                manifest,
                direction,
                state,
                peer,
                progress,
                pauseReason,
                rejection,
                failure,
                results,
            )
        }
    }
}
