/*
 * Runs the receiving side of a transfer session, one offer batch at a time, until the sender says
 * Bye. receiveWithApproval validates and approves each offer and calls prepare per asset to pick a
 * decision against the Store and the AssetSink. It sends all decisions in one OfferReply, then
 * reads each accepted asset in batch order through receiveAsset, which hands verified chunks to
 * receiveChunk and ends in finalize. A Plan's sizes map is shared by these steps and is updated as
 * chunks arrive. Counters and progress callbacks cover the whole session.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetAbort
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetMeta
import com.fenlefen.minedrop.wire.AssetResult
import com.fenlefen.minedrop.wire.AssetStatus
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.Decision
import com.fenlefen.minedrop.wire.DecisionKind
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Offer
import com.fenlefen.minedrop.wire.OfferReply
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Receives offered batches from a sender until Bye: validates and approves each offer, replies
 * with a decision per asset (skip, resume, new, no space), then receives, verifies and finalizes
 * every accepted asset, retrying a corrupt one once.
 */
object Receiver {

    /**
     * Same as receiveWithApproval with an approval that accepts every offer.
     */
    suspend fun receive(
        channel: MessageChannel,
        store: Store,
        sink: AssetSink,
        peer: Peer,
        onProgress: (ReceiveProgress) -> Unit = {},
        onEvent: (ReceiveEvent) -> Unit = {},
    ) {
        receiveWithApproval(
            channel, store, sink, peer, { true }, onProgress, onEvent)
    }

    suspend fun receiveWithApproval(
        channel: MessageChannel,
        store: Store,
        sink: AssetSink,
        peer: Peer,
        approveOffer: suspend (List<AssetMeta>) -> Boolean,
        onProgress: (ReceiveProgress) -> Unit = {},
        onEvent: (ReceiveEvent) -> Unit = {},
    ) {
        // Session-wide counters that add up over every batch; sent counts only assets whose final
        // status is VERIFIED.
        var offered = 0
        var sent = 0
        var skipped = 0
        var failed = 0
        var bytes = 0L
        // Reports a snapshot of the counters; fileName is passed only while chunks of an asset are
        // arriving.
        fun progress(fileName: String? = null) {
            onProgress(ReceiveProgress(
                offered,
                TransferStats(sent = sent, skipped = skipped,
                    failed = failed, bytes = bytes),
                fileName))
        }
        progress()
        while (true) {
            val w = channel.receiveTransfer()
            if (w is Bye) break
            // Any message other than Bye or Offer goes to rejectTransfer.
            val offer = w as? Offer ?: channel.rejectTransfer("expected an offer or Bye")
            val keys = offer.batch.map { it.sourceKey }.toSet()
            // A batch must hold 1 to OFFER_SIZE assets with distinct sourceKeys, and any declared
            // size must be non-negative with a chunk count that fits in an Int, since chunk
            // indexes are Ints.
            val batchValid = offer.batch.size in 1..OFFER_SIZE && keys.size == offer.batch.size &&
                offer.batch.none { m -> m.size?.let { it < 0 || chunkCount(it) > Int.MAX_VALUE } == true }
            if (!batchValid) channel.rejectTransfer("invalid offer")
            // The approver gets a copy of the batch, so it cannot change the list the decisions
            // are built from.
            val approved = approveOffer(offer.batch.toList())
            if (!approved) channel.rejectTransfer("transfer was declined")
            offered += offer.batch.size
            progress()

            // Space the batch's earlier accepted assets still need is set aside before the next
            // asset's check.
            var committed = 0L
            // Assets are prepared one after another so each space check sees what the earlier
            // assets in the batch have already committed.
            val plans = offer.batch.map { meta ->
                withContext(Dispatchers.IO) { prepare(meta, store, sink, peer, committed) }.also { plan ->
                    if (plan.decision.kind == DecisionKind.NEW || plan.decision.kind == DecisionKind.RESUME) {
                        // Only the bytes still missing are reserved, e.g. a NEW asset of 100 bytes
                        // adds 100, while a RESUME of 100 bytes with 40 bytes of chunks already
                        // held adds 60; an asset with unknown size adds nothing.
                        committed += (meta.size ?: 0L) - plan.sizes.values.sumOf { it.toLong() }
                    }
                }
            }
            // SKIP and REJECT_NO_SPACE are final at this point, so they are counted before the
            // reply; NEW raises no event.
            for (plan in plans) when (plan.decision.kind) {
                DecisionKind.SKIP -> skipped++
                DecisionKind.REJECT_NO_SPACE -> {
                    failed++
                    onEvent(ReceiveEvent.Rejected(plan.meta.sourceKey))
                }
                DecisionKind.RESUME ->
                    onEvent(ReceiveEvent.Resumed(plan.meta.sourceKey, plan.sizes.size))
                else -> Unit
            }
            progress()
            // One decision per asset in batch order; the sender is then read asset by asset in
            // that same order.
            channel.send(OfferReply(plans.map { it.decision }))

            for (plan in plans) {
                // Skipped and rejected assets have no data coming, so no receiveAsset call is made
                // for them.
                if (plan.decision.kind == DecisionKind.SKIP ||
                    plan.decision.kind == DecisionKind.REJECT_NO_SPACE) continue
                var corruptRetry = 0
                while (true) {
                    val outcome = receiveAsset(channel, store, sink, peer, plan) { n ->
                        bytes += n
                        progress(plan.meta.fileName)
                    }
                    // A corrupt asset loses its partial data and held chunk sizes, so a retry
                    // starts again from index 0.
                    if (outcome.status == AssetStatus.CORRUPT) {
                        withContext(Dispatchers.IO) { discardPartial(store, plan, sink) }
                        plan.sizes.clear()
                    }
                    // The sender learns every outcome, including the first CORRUPT that leads to a
                    // retry.
                    channel.send(AssetResult(plan.meta.sourceKey, outcome.status))
                    onEvent(ReceiveEvent.Result(
                        plan.meta.sourceKey, outcome.status, outcome.relPath))
                    // One retry only, and never after an AssetAbort; a second CORRUPT is counted
                    // as failed.
                    if (outcome.status == AssetStatus.CORRUPT && !outcome.aborted &&
                        corruptRetry == 0) {
                        corruptRetry++
                        continue
                    }
                    if (outcome.status == AssetStatus.VERIFIED) sent++ else failed++
                    progress()
                    break
                }
            }
        }
    }

    /**
     * Per-asset state for one batch: id is the stored asset row (0 for SKIP and REJECT_NO_SPACE),
     * and sizes maps each chunk index already held to its byte length, filled by prepare and grown
     * by receiveAsset.
     */
    internal class Plan(
        val meta: AssetMeta,
        val decision: Decision,
        val id: Long = 0,
        val sizes: MutableMap<Int, Int> = mutableMapOf(),
    )

    /**
     * aborted marks an outcome ended by AssetAbort, which blocks the corrupt retry.
     */
    internal data class Outcome(
        val status: AssetStatus,
        val relPath: String? = null,
        val aborted: Boolean = false,
    )

    /** Complete VERIFIED assets on disk skip, resumable partials resume from the bitmap (chunks
     *  re-hashed, bad ones dropped), and free space is checked last. */
    internal fun prepare(meta: AssetMeta, store: Store, sink: AssetSink, peer: Peer, committed: Long = 0L): Plan {
        val existing = store.assetByKey(peer.id, meta.sourceKey)
        if (existing != null && existing.state == "VERIFIED") {
            val rel = existing.rel_path
            // A VERIFIED row whose file is gone from the sink is not skipped and goes on to the
            // partial-chunk check below.
            if (rel != null && sink.exists(rel)) return Plan(meta, Decision(meta.sourceKey, DecisionKind.SKIP))
        }
        var sizes = mutableMapOf<Int, Int>()
        if (existing != null) {
            for (row in store.chunksForAsset(existing.id)) {
                val idx = row.idx.toInt()
                val offset = idx.toLong() * CHUNK_SIZE
                // Expected length of chunk idx: full chunks except the tail, e.g. for a size of
                // 2.5 chunks, idx 2 expects half a chunk and idx 3 gets length 0, so its row is
                // dropped; with no declared size, a full chunk is assumed.
                val length = meta.size?.let { size ->
                    minOf(CHUNK_SIZE.toLong(), size - offset).coerceAtLeast(0).toInt()
                } ?: CHUNK_SIZE
                // The row.idx comparison drops an index that does not fit in an Int.
                val data = if (idx < 0 || row.idx != idx.toLong() || length <= 0) null else sink.readChunk(existing.id, idx, length)
                if (data != null && data.size == length && Blake2b.hash256(data).contentEquals(row.digest)) {
                    sizes[idx] = length
                } else {
                    store.deleteChunk(existing.id, idx)
                }
            }
            // If no chunk survives, the stored rows and the partial file are removed and the asset
            // is handled as new.
            if (sizes.isNotEmpty())
                return Plan(meta, Decision(meta.sourceKey, DecisionKind.RESUME, ChunkBitmap.encode(sizes.keys)),
                    existing.id, sizes)
            store.deleteChunks(existing.id)
            sink.deletePartial(existing.id)
        }
        /**
         * Assets without a declared size are never rejected for space.
         */
        meta.size?.let { size ->
            val free = sink.usableSpace() - committed
            // keeps a 64 MiB reserve free after the asset
            if (free < SPACE_RESERVE || size > free - SPACE_RESERVE) {
                return Plan(meta, Decision(meta.sourceKey, DecisionKind.REJECT_NO_SPACE))
            }
        }
        val row = store.upsertPartialAsset(
            peer.id, meta.sourceKey, meta.fileName, meta.createdAt, meta.size)
        return Plan(meta, Decision(meta.sourceKey, DecisionKind.NEW), row.id)
    }

    /** Receives the chunks of one asset in contiguous index order, checking index, size and digest
     *  of each, then finalizes the asset on AssetEnd. */
    private suspend fun receiveAsset(
        channel: MessageChannel,
        store: Store,
        sink: AssetSink,
        peer: Peer,
        plan: Plan,
        onChunk: (Int) -> Unit,
    ): Outcome {
        // Receiving resumes at the first missing index; e.g. with chunks 0, 1 and 3 held, expected
        // is 2, and after 2 arrives the loop below moves it to 4.
        var expected = 0
        while (plan.sizes.containsKey(expected)) expected++
        var totalBytes = plan.sizes.values.sumOf { it.toLong() }
        // Only the last chunk may be shorter than CHUNK_SIZE, so after a short chunk any further
        // chunk is rejected.
        var lastShort = false
        var terminal: AssetStatus? = null
        while (true) {
            when (val w = channel.receiveTransfer()) {
                is Chunk -> {
                    if (w.sourceKey != plan.meta.sourceKey)
                        channel.rejectTransfer("chunk for an inactive asset")
                    // Once a terminal status is set, later chunks are read and dropped so the
                    // stream stays in step until AssetEnd or AssetAbort.
                    if (terminal != null) continue
                    val size = plan.meta.size
                    // Excluding Int.MAX_VALUE keeps expected++ from overflowing.
                    val chunkInvalid = w.index != expected || w.index == Int.MAX_VALUE ||
                        w.data.isEmpty() || w.data.size > CHUNK_SIZE || lastShort ||
                        size?.let { w.index >= chunkCount(it) } == true
                    if (chunkInvalid) channel.rejectTransfer("invalid chunk index or size")
                    if (size != null && w.index < chunkCount(size) - 1 && w.data.size != CHUNK_SIZE)
                        channel.rejectTransfer("short intermediate chunk")
                    // A digest mismatch or bytes beyond the declared size mark the asset CORRUPT
                    // but do not end the session.
                    if (!Blake2b.hash256(w.data).contentEquals(w.digest) ||
                        size?.let { totalBytes + w.data.size > it } == true) {
                        terminal = AssetStatus.CORRUPT
                        continue
                    }
                    try {
                        // A non-null result from receiveChunk is a terminal status for the asset.
                        terminal = withContext(Dispatchers.IO) { receiveChunk(sink, w, plan, store) }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine still stops; other exceptions
                        // become IO_ERROR.
                        throw e
                    } catch (_: Exception) {
                        terminal = AssetStatus.IO_ERROR
                        continue
                    }
                    if (terminal != null) continue
                    onChunk(w.data.size)
                    // The chunk is recorded only after receiveChunk succeeds, so sizes lists only
                    // stored chunks.
                    plan.sizes[w.index] = w.data.size
                    totalBytes += w.data.size
                    lastShort = w.data.size < CHUNK_SIZE
                    expected++
                    while (plan.sizes.containsKey(expected)) expected++
                }
                is AssetAbort -> {
                    if (w.sourceKey != plan.meta.sourceKey)
                        channel.rejectTransfer("abort for an inactive asset")
                    // An abort keeps any failure already seen and otherwise reports IO_ERROR.
                    return Outcome(terminal ?: AssetStatus.IO_ERROR, aborted = true)
                }
                is AssetEnd -> {
                    if (w.sourceKey != plan.meta.sourceKey)
                        channel.rejectTransfer("end for an inactive asset")
                    // A failure seen during the chunks takes precedence over whatever AssetEnd
                    // claims.
                    terminal?.let { return Outcome(it) }
                    // The end must agree with what was received: the chunk count matches the total
                    // size and the number of held chunks, the byte total matches, no held index is
                    // out of range, and the digest is 32 bytes like a Blake2b-256 hash.
                    val valid = w.totalSize >= 0 && w.chunkCount >= 0 &&
                        chunkCount(w.totalSize) == w.chunkCount.toLong() && plan.sizes.size.toLong() == w.chunkCount.toLong() &&
                        totalBytes == w.totalSize && plan.sizes.keys.none { it >= w.chunkCount } &&
                        w.digest.size == 32
                    if (!valid) return Outcome(AssetStatus.CORRUPT)
                    return finalize(store, sink, peer, plan, w)
                }
                else -> channel.rejectTransfer("expected asset data or termination")
            }
        }
    }

    /** Finalizes the asset on the IO dispatcher; any failure but cancellation becomes IO_ERROR. */
    private suspend fun finalize(
        store: Store,
        sink: AssetSink,
        peer: Peer,
        plan: Plan,
        end: AssetEnd,
    ): Outcome {
        return try {
            // The store and sink work runs off the caller's dispatcher.
            withContext(Dispatchers.IO) { finalizeAsset(sink, plan, peer, end, store) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Outcome(AssetStatus.IO_ERROR)
        }
    }

}
