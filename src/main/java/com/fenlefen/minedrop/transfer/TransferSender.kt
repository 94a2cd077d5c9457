/*
 * Sends an approved set of entries to a remote peer over a message channel, recording the job in
 * the store's transfer journal. send opens and approves a journal job, runs sendApproved, and then
 * records each item's result or settles the failure. sendApproved waits for the peer's receive
 * plan and walks the manifest in order. Entries the peer has already finished are only checked;
 * the rest are streamed by sendEntry as digested chunks, skipping chunks the peer already holds,
 * and each then waits for an AssetResult. A final TransferFinished must agree with every per-entry
 * acknowledgement before Bye is sent.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b256Stream
import com.fenlefen.minedrop.store.Store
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

import java.util.concurrent.CancellationException

import kotlin.text.toHexString

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object TransferSender {
  suspend fun send(
    approved: ApprovedTransfer,
    source: TransferSource,
    store: Store,
    onProgress: suspend (TransferProgress) -> Unit = {},
  ): TransferReport {
    // The journal job is created, approved and set to TRANSFERRING before any message is
    // exchanged, so a failure always has a job to settle.
    require(approved.direction == TransferDirection.SEND) { "send permission required" }
    approved.validate(approved.remoteIdentity, source.content.manifest)
    val journal = store.transfers
    val job =
      journal.begin(
        manifest = source.content.manifest,
        remote = approved.remoteIdentity,
        direction = TransferDirection.SEND,
        sources = source.content.sources,
      )
    journal.approve(job.id, approved)
    journal.state(job.id, TransferJobState.TRANSFERRING)
    try {
      val report = sendApproved(approved, source, onProgress)
      // Each item's saved path, when there is one, is recorded before its result; COMPLETED is set
      // only after every item is written.
      report.items.forEach { item ->
        item.savedPath?.let { journal.path(job.id, item.entryId, it) }
        journal.result(job.id, item)
      }
      journal.state(job.id, TransferJobState.COMPLETED)
      return report
    } catch (failure: Throwable) {
      // The journal must be updated even when the caller was cancelled.
      withContext(NonCancellable) { settleFailure(failure, journal, job) }
      // The failure is rethrown once the job is marked CANCELLED or PAUSED.
      throw failure
    }
  }

  private suspend fun sendApproved(
    approved: ApprovedTransfer,
    source: TransferSource,
    onProgress: suspend (TransferProgress) -> Unit,
  ): TransferReport {
    require(approved.direction == TransferDirection.SEND) { "send permission required" }
    approved.validate(approved.remoteIdentity, source.content.manifest)
    val manifest = source.content.manifest
    val binding = TransferBinding.of(manifest)
    val channel = approved.channel
    val ready = channel.receiveTransfer()
    // rejectTransfer does not return, which is what lets ready be used as a TransferReady after
    // this check.
    if (ready !is TransferReady || ready.binding != binding) {
      channel.rejectTransfer("expected transfer receive plan")
    }
    val readyIds = ready.items.map { it.entryId }.toSet()
    val plannedIds = manifest.entries.map { it.id }.toSet()
    // The size check catches duplicate ids that the set comparison hides: for manifest [a, b] and
    // plan [a, b, b], the sets are equal but 3 != 2, so the plan is rejected.
    if (readyIds != plannedIds || ready.items.size != manifest.entries.size) {
      channel.rejectTransfer("receive plan does not match manifest")
    }
    // getValue cannot miss here because the plan ids were just matched against every manifest id.
    val plan = ready.items.associateBy { it.entryId }
    val acknowledged = mutableMapOf<String, AssetStatus>()
    // bytesSent counts only chunk bytes actually put on the channel, so chunks skipped from
    // checkpoints are excluded.
    var bytesSent = 0L
    var processed = 0
    // completedBytes sums finished entries; displayed only grows, so progress never goes
    // backwards.
    var completedBytes = 0L
    var displayed = 0L

    manifest.entries.forEach { entry ->
      val item = plan.getValue(entry.id)
      val finished = item.result
      if (finished == null) {
        // The peer must report a result for every folder in its plan, because folders are never
        // streamed.
        if (entry.kind == TransferContentKind.FOLDER) {
          channel.rejectTransfer("folder is missing its receive result")
        }
        var chunksToSend = item.chunks
        validateChunks(channel, entry, chunksToSend)
        var restarted = false
        while (true) {
          val outcome =
            sendEntry(channel, source, entry, chunksToSend) { readTotal ->
              displayed = maxOf(displayed, completedBytes + readTotal)
              onProgress(TransferProgress(displayed, processed))
            }
          // Bytes from a discarded corrupt attempt still count toward bytesSent.
          bytesSent += outcome.sent
          // A corrupt entry is resent once from the start, ignoring the checkpoints.
          if (
            outcome.status == AssetStatus.CORRUPT && !outcome.aborted && !restarted
          ) {
            restarted = true
            // With no checkpoints the retry sends every chunk of the entry again.
            chunksToSend = emptyList()
            continue
          }
          acknowledged[entry.id] = outcome.status
          // Only the final attempt's read count is added, so a restarted entry is counted once.
          completedBytes += outcome.read
          break
        }
      } else {
        validateResult(channel, entry, finished)
        // Any non-verified prior result is treated as IO_ERROR, which is enough for the
        // verified/not-verified cross-check below.
        acknowledged[entry.id] =
          if (finished.status == TransferItemStatus.VERIFIED) {
            AssetStatus.VERIFIED
          } else {
            AssetStatus.IO_ERROR
          }
        completedBytes += finished.bytes
      }
      processed++
      displayed = maxOf(displayed, completedBytes)
      onProgress(TransferProgress(displayed, processed))
    }
    val finished = channel.receiveTransfer()
    // Every manifest entry gets an acknowledged key, so the completion must name exactly the
    // manifest ids, with no duplicates.
    if (
      finished !is TransferFinished ||
        finished.binding != binding ||
        finished.items.size != manifest.entries.size ||
        finished.items.map { it.entryId }.toSet() != acknowledged.keys
    ) {
      channel.rejectTransfer("invalid transfer completion")
    }
    finished.items.forEach { item ->
      val entry = manifest.entries.first { it.id == item.entryId }
      validateResult(channel, entry, item)
      // The final report and the per-entry acknowledgement must agree on whether each entry
      // verified.
      if (
        (item.status == TransferItemStatus.VERIFIED) !=
          (acknowledged.getValue(entry.id) == AssetStatus.VERIFIED)
      ) {
        channel.rejectTransfer("completion contradicts entry acknowledgement")
      }
    }
    channel.send(Bye)
    return TransferReport(finished.items, bytesSent)
  }

  /**
   * sent counts bytes transmitted in this attempt, read counts all bytes read from the source
   * including skipped chunks, and aborted marks an attempt ended by TransferEntryAbort.
   */
  private data class Attempt(
    val status: AssetStatus,
    val sent: Long,
    val read: Long,
    val aborted: Boolean = false,
  )

  private suspend fun sendEntry(
    channel: MessageChannel,
    source: TransferSource,
    entry: TransferEntry,
    checkpoints: List<TransferChunkCheckpoint>,
    progress: suspend (Long) -> Unit,
  ): Attempt {
    var read = 0L
    var sent = 0L
    var index = 0
    /**
     * Checkpoints are looked up by chunk index so that chunks already held can be checked instead
     * of resent.
     */
    val known = checkpoints.associateBy { it.index }
    val end =
      try {
        source.open(entry.id).use { input ->
          Blake2b256Stream().use { hasher ->
            val knownSize = entry.size
            // Chunks are at most 8 MiB and never larger than the entry itself.
            val buffer =
              ByteArray(
                minOf(
                    CHUNK_SIZE.toLong(),
                    if (knownSize == null) CHUNK_SIZE.toLong() else maxOf(knownSize, 1L),
                  )
                  .toInt()
              )
            while (true) {
              var length = 0
              var eof = false
              // The inner loop fills the buffer fully unless EOF is hit, so every chunk but the
              // last is full-sized, matching validateChunks' expectations.
              while (length < buffer.size) {
                val count = input.read(buffer, length, buffer.size - length)
                if (count == -1) {
                  eof = true
                  break
                }
                length += count
              }
              // An empty source ends here with read 0 and index 0, producing an AssetEnd with zero
              // chunks.
              if (length == 0) break
              if (index == Int.MAX_VALUE) {
                throw ContentAccessException(
                  ContentAccessFailure.IO_ERROR,
                  "source exceeds chunk range",
                )
              }
              // A fresh array per chunk is needed because buffer is refilled on the next pass
              // while the sent Chunk still holds these bytes.
              val bytes = buffer.copyOf(length)
              val chunkDigest =
                coroutineScope {
                  // The whole-entry hasher sees skipped chunks too, so the final digest covers the
                  // complete content.
                  hasher.update(bytes)
                  Blake2b256Stream().use { chunkHasher ->
                    chunkHasher.update(bytes)
                    chunkHasher.finish()
                  }
                }
              // A checkpointed chunk is not resent, but its size and digest must still match what
              // is read now.
              val existing = known[index]
              if (existing != null) {
                if (existing.size != length || existing.digest != chunkDigest.toHexString()) {
                  throw ContentAccessException(
                    ContentAccessFailure.SOURCE_CHANGED,
                    "resumed source chunk changed",
                  )
                }
              } else {
                channel.send(Chunk(entry.id, index, bytes, chunkDigest))
                sent += length
              }
              read += length
              progress(read)
              index++
              if (eof) break
            }
            // If checkpoints cover indexes 0 to 3 but the source now ends after chunk 2, index is
            // 3 and checkpoint 3 remains, so the source is reported as shorter.
            if (known.keys.any { it >= index }) {
              throw ContentAccessException(
                ContentAccessFailure.SOURCE_CHANGED,
                "resumed source became shorter",
              )
            }
            AssetEnd(entry.id, read, index, hasher.finish())
          }
        }
      } catch (failure: CancellationException) {
        // Cancellation is rethrown before the generic handler so that it never becomes an entry
        // abort.
        throw failure
      } catch (failure: Exception) {
        when (failure) {
          is IllegalArgumentException,
          is IllegalStateException,
          is UnsupportedOperationException -> throw failure
        }
        // Source failures become a per-entry abort reason; anything that is not a
        // ContentAccessException is reported as IO_ERROR.
        val reason =
          when ((failure as? ContentAccessException)?.reason) {
            ContentAccessFailure.SOURCE_CHANGED -> TransferFailure.SOURCE_CHANGED
            ContentAccessFailure.ACCESS_REVOKED,
            ContentAccessFailure.UNAVAILABLE -> TransferFailure.ACCESS_REVOKED
            else -> TransferFailure.IO_ERROR
          }
        channel.send(TransferEntryAbort(entry.id, reason))
        // The peer still answers an aborted entry with a result, and that result must not be
        // VERIFIED.
        val status = result(channel, entry.id)
        if (status == AssetStatus.VERIFIED) {
          channel.rejectTransfer("aborted entry was reported verified")
        }
        return Attempt(status, sent, read, aborted = true)
      }
    channel.send(end)
    return Attempt(result(channel, entry.id), sent, read)
  }

  private suspend fun result(channel: MessageChannel, id: String): AssetStatus {
    val value = channel.receiveTransfer()
    if (value !is AssetResult || value.sourceKey != id) {
      channel.rejectTransfer("unexpected entry result")
    }
    return value.status
  }

  private suspend fun validateChunks(
    channel: MessageChannel,
    entry: TransferEntry,
    chunks: List<TransferChunkCheckpoint>,
  ) {
    chunks.forEach { checkpoint ->
      val offset = checkpoint.index.toLong() * CHUNK_SIZE
      if (
        entry.size != null &&
          (offset >= entry.size ||
            checkpoint.size != minOf(CHUNK_SIZE.toLong(), entry.size - offset)
              .toInt())
      ) {
        channel.rejectTransfer("checkpoint exceeds entry size")
      }
    }
  }

  private suspend fun validateResult(
    channel: MessageChannel,
    entry: TransferEntry,
    result: TransferItemResult,
  ) {
    // RETRYABLE is never accepted as a final result. When the size is known, bytes may not exceed
    // it, and a VERIFIED result must match it exactly and carry a saved path.
    if (
      result.status == TransferItemStatus.RETRYABLE ||
        result.entryId != entry.id ||
        entry.size != null &&
          (result.bytes > entry.size ||
            result.status == TransferItemStatus.VERIFIED && result.bytes != entry.size) ||
        result.status == TransferItemStatus.VERIFIED && result.savedPath == null
    ) {
      channel.rejectTransfer("invalid verified entry result")
    }
  }

}
