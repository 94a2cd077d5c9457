/*
 * Receives an approved inbound transfer over a message channel and stores it through a sink, one
 * manifest entry at a time. receive checks the permission, lets the sink authorize and prepare one
 * plan per entry, and announces the plans with TransferReady. For each entry without a stored
 * result, it runs receiveEntry, which checks each chunk's order, length and Blake2b digest, writes
 * it and records a checkpoint until an end or abort message arrives. After each entry it sends an
 * AssetResult, retrying a corrupt entry once, then sends the sink's results in TransferFinished
 * and expects Bye. On any throwable the sink is cancelled or paused before the failure is
 * rethrown.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.wire.AssetAbort
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetResult
import com.fenlefen.minedrop.wire.AssetStatus
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import com.fenlefen.minedrop.wire.TransferEntryAbort
import com.fenlefen.minedrop.wire.TransferFinished
import com.fenlefen.minedrop.wire.TransferReady
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal object TransferReceiver {
    suspend fun receive(
        approved: ApprovedTransfer,
        sink: TransferSink,
        onProgress: suspend (TransferProgress) -> Unit = {}
    ): TransferReport {
        require(approved.direction == TransferDirection.RECEIVE) { "receive permission required" }
        approved.validate(sink.sender, sink.manifest)
        val manifest = sink.manifest
        val channel = approved.channel
        val binding = TransferBinding.of(manifest)
        return try {
            sink.authorize(approved)
            val plans = sink.prepare()
            // The plans must match the manifest's entry ids exactly, with one plan per entry,
            // before anything is announced to the sender.
            check(
                plans.size == manifest.entries.size &&
                    plans.map { it.entryId }.toSet() == manifest.entries.map { it.id }.toSet()
            ) {
                "receive sink returned an incomplete plan"
            }
            channel.send(TransferReady(binding, plans))
            // logicalBytes sums the sizes of finished entries. transferBytes counts chunk bytes
            // actually received here, so a retried entry counts twice. highWater keeps reported
            // progress from going backwards.
            var logicalBytes = 0L
            var transferBytes = 0L
            var highWater = 0L
            var completedEntries = 0
            manifest.entries.forEach { entry ->
                val plan = plans.first { it.entryId == entry.id }
                // A plan that already has a result needs no data, and only its size counts toward
                // progress. Otherwise the plan's chunk checkpoints seed receiveEntry so it resumes
                // after the stored chunks.
                plan.result?.let { logicalBytes += it.bytes } ?: run {
                    val checkpoints = plan.chunks.associateBy { it.index }.toMutableMap()
                    var retried = false
                    while (true) {
                        val outcome = receiveEntry(channel, sink, entry, checkpoints) { received ->
                            transferBytes += received
                            // Progress is the finished bytes plus the current entry's checkpointed
                            // bytes. For example, 1000 finished plus 500 checkpointed gives 1500;
                            // after a retry clears the checkpoints, 1000 plus 100 gives 1100, but
                            // highWater stays at 1500.
                            highWater = maxOf(highWater, logicalBytes + checkpoints.values.sumOf { it.size.toLong() })
                            onProgress(TransferProgress(highWater, completedEntries))
                        }
                        val status = when (outcome.result.failure) {
                            null -> AssetStatus.VERIFIED
                            TransferFailure.CORRUPT -> AssetStatus.CORRUPT
                            else -> AssetStatus.IO_ERROR
                        }
                        channel.send(AssetResult(entry.id, status))
                        // A corrupt entry the sender did not abort is received once more from scratch.
                        if (status == AssetStatus.CORRUPT && !outcome.aborted && !retried) {
                            retried = true
                            // Clearing the checkpoints makes receiveEntry start again at index 0
                            // with no known short chunk.
                            checkpoints.clear()
                            continue
                        }
                        logicalBytes += outcome.result.bytes
                        break
                    }
                }
                completedEntries++
                highWater = maxOf(highWater, logicalBytes)
                onProgress(TransferProgress(highWater, completedEntries))
            }
            val itemResults = sink.results()
            check(
                itemResults.size == manifest.entries.size &&
                    itemResults.map { it.entryId }.toSet() == manifest.entries.map { it.id }.toSet()
            ) {
                "receive sink did not finish every entry"
            }
            channel.send(TransferFinished(binding, itemResults))
            // After TransferFinished the peer must answer with Bye; any other message goes to
            // rejectTransfer.
            channel.receiveTransfer().also {
                if (it !is Bye) channel.rejectTransfer("expected transfer completion acknowledgement")
            }
            TransferReport(itemResults, transferBytes)
        } catch (failure: Throwable) {
            // NonCancellable lets the suspending sink cleanup run even when the failure is a
            // coroutine cancellation.
            withContext(NonCancellable) { cleanupReceiveFailure(failure, sink) }
            throw failure
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun receiveEntry(
        channel: MessageChannel,
        sink: TransferSink,
        entry: TransferEntry,
        checkpoints: MutableMap<Int, TransferChunkCheckpoint>,
        onProgress: suspend (Int) -> Unit
    ): Outcome {
        // Only the last chunk of an entry may be shorter than a full chunk.
        var shortChunk = checkpoints.values.firstOrNull { it.size < CHUNK_SIZE }?.index
        // nextIndex is the lowest index without a checkpoint; with checkpoints {0, 1, 3} it starts
        // at 2.
        var nextIndex = generateSequence(0) { it + 1 }.first { it !in checkpoints }
        var failure: TransferFailure? = null
        while (true) {
            when (val message = channel.receiveTransfer()) {
                is Chunk -> {
                    if (message.sourceKey != entry.id) channel.rejectTransfer("chunk for another entry")
                    // Once the entry has failed, its remaining chunks are still read and checked
                    // for the entry id but not written, until an end or abort message arrives.
                    if (failure != null) continue
                    // When the manifest gives a size, a chunk must carry exactly min(CHUNK_SIZE,
                    // remaining) bytes. For an entry of two and a half chunks, index 2 must be
                    // half a chunk and index 3 fails because remaining is not positive.
                    val validLength = entry.size?.let { total ->
                        val remaining = total - message.index.toLong() * CHUNK_SIZE
                        remaining > 0L && message.data.size.toLong() == minOf(CHUNK_SIZE.toLong(), remaining)
                    } ?: true
                    if (
                        message.index != nextIndex ||
                        (shortChunk?.let { message.index > it } == true) ||
                        message.data.isEmpty() ||
                        message.data.size > CHUNK_SIZE ||
                        message.digest.size != 32 ||
                        message.index == Int.MAX_VALUE ||
                        !validLength
                    ) {
                        channel.rejectTransfer("invalid entry chunk range")
                    }
                    // A digest mismatch marks only this entry corrupt rather than rejecting the
                    // whole transfer.
                    val actual = Blake2b.hash256(message.data)
                    if (!actual.contentEquals(message.digest)) {
                        failure = TransferFailure.CORRUPT
                        continue
                    }
                    try {
                        sink.writeChunk(entry.id, message.index, message.data, message.digest)
                    } catch (storage: TransferStorageException) {
                        failure = storage.reason
                        continue
                    }
                    // The checkpoint keeps the digest as hex text next to the index and length.
                    checkpoints[message.index] = TransferChunkCheckpoint(
                        message.index,
                        message.data.size,
                        message.digest.toHexString()
                    )
                    if (message.data.size < CHUNK_SIZE) shortChunk = message.index
                    nextIndex = nextIndex + 1
                    // This skips indexes that were already checkpointed before this chunk filled
                    // the gap.
                    while (nextIndex in checkpoints) nextIndex++
                    onProgress(message.data.size)
                }
                is TransferEntryAbort -> {
                    if (message.entryId != entry.id) channel.rejectTransfer("abort for another entry")
                    // Marking the outcome as aborted stops receive from retrying this entry.
                    return Outcome(sink.fail(entry.id, message.reason), aborted = true)
                }

                is AssetAbort -> {
                    if (message.sourceKey != entry.id) channel.rejectTransfer("abort for another entry")
                    return Outcome(sink.fail(entry.id, TransferFailure.IO_ERROR), aborted = true)
                }
                is AssetEnd -> {
                    if (message.sourceKey != entry.id) channel.rejectTransfer("termination for another entry")
                    // The end is accepted only if the chunk count fits totalSize, every index
                    // below the count is checkpointed, the sizes add up to totalSize, any manifest
                    // size agrees, and the digest is 32 bytes.
                    val complete = message.totalSize >= 0L &&
                        chunkCount(message.totalSize) == message.chunkCount.toLong() &&
                        checkpoints.size == message.chunkCount &&
                        checkpoints.keys.none { it >= message.chunkCount } &&
                        checkpoints.values.sumOf { it.size.toLong() } == message.totalSize &&
                        (entry.size == null || entry.size == message.totalSize) &&
                    message.digest.size == 32
                    if (!complete && failure == null) failure = TransferFailure.CORRUPT
                    // An earlier chunk failure takes precedence over an otherwise complete end
                    // message.
                    failure?.let { return Outcome(sink.fail(entry.id, it)) }
                    return try {
                        Outcome(sink.complete(entry.id, message.totalSize, message.digest))
                    } catch (storage: TransferStorageException) {
                        Outcome(sink.fail(entry.id, storage.reason))
                    }
                }
                else -> channel.rejectTransfer("expected entry data or termination")
            }
        }
    }

    /**
     * aborted records whether the sender ended the entry itself, which receive uses to decide on a
     * retry.
     */
    private data class Outcome(val result: TransferItemResult, val aborted: Boolean = false)
}

private suspend fun cleanupReceiveFailure(
    failure: Throwable,
    sink: TransferSink,
) {
    val cancelled = failure is TransferCancelled
    try {
        // A TransferCancelled failure discards the sink's state with cancel; every other failure
        // only pauses it.
        if (cancelled) sink.cancel() else sink.pause()
    } catch (cause: Exception) { // Keep the original failure; the cleanup error is attached to it.
        failure.addSuppressed(cause)
    }
}
