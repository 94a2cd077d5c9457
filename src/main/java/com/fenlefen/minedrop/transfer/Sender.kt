/*
 * Streams assets from an AssetSource to a receiver over a MessageChannel in strict request-reply
 * order. Each batch of metadata is offered, and the reply's per-asset decision chooses skip, fail
 * or send. Every sent asset ends with an AssetEnd or AssetAbort that is answered by one
 * AssetResult before the next asset starts. sendAsset reads each asset in buffer-sized chunks,
 * feeds every chunk into a whole-asset Blake2b256Stream digest, and sends only the chunks missing
 * from the receiver's resume bitmap, each with its own digest. Source errors become SourceFailure
 * and end only that asset, while protocol mismatches go to rejectTransfer.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b256Stream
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.math.min

object Sender {
    /**
     * Returns the final counts. A corrupt asset that is retried still counts once, but bytes adds
     * the sent chunk bytes of every attempt, including failed and retried ones.
     */
    suspend fun send(
        channel: MessageChannel,
        source: AssetSource,
        onProgress: suspend (SendProgress) -> Unit = {},
    ): TransferStats {
        // These counters are captured by publish, so each progress report sees their current
        // values.
        var sent = 0
        var skipped = 0
        var failed = 0
        var bytes = 0L

        val assets = source.list()
        // Null when any size is unknown or negative, or the sum overflows.
        val totalBytes = assets.fold<AssetMeta, Long?>(0L) { total, asset ->
            val size = asset.size
            // For example, sizes 10 and 20 give 30. Once any step yields null, the null carries
            // through the rest of the fold.
            if (total != null && size != null && size >= 0 && total <= Long.MAX_VALUE - size) total + size else null
        }
        // extraBytes adds the current attempt's sent bytes, which are not yet in bytes, so stats
        // grow while an asset is streaming. A call with no arguments reports the state between
        // assets.
        suspend fun publish(
            asset: AssetMeta? = null,
            readBytes: Long = 0L,
            extraBytes: Long = 0L,
            verifying: Boolean = false,
        ) = onProgress(
            SendProgress(
                totalAssets = assets.size,
                totalBytes = totalBytes,
                stats = TransferStats(sent, skipped, failed, bytes + extraBytes),
                asset = asset,
                readBytes = readBytes,
                verifying = verifying,
            )
        )
        publish()

        for (batch in assets.chunked(OFFER_SIZE)) {
            if (batch.any { asset ->
                    val size = asset.size
                    // Unknown sizes pass this check and are bounded during reading by the chunk
                    // index check in sendAsset.
                    size != null && (size < 0 || chunkCount(size) > Int.MAX_VALUE)
                }
            ) {
                channel.rejectTransfer("invalid source size")
            }
            channel.send(Offer(batch))
            val reply = channel.receiveTransfer()
            // Decisions are matched to batch entries by index, so the reply must echo the offered
            // keys in the same order. The smart cast to OfferReply below holds only because
            // rejectTransfer does not return.
            if (reply !is OfferReply ||
                reply.items.size != batch.size ||
                reply.items.map { it.sourceKey } != batch.map { it.sourceKey }
            ) {
                channel.rejectTransfer("offer reply does not match the offer")
            }

            for ((index, decision) in reply.items.withIndex()) {
                val meta = batch[index]
                // Validation happens before counting, so a bad bitmap stops the transfer before
                // any chunk of this asset is sent.
                validateDecision(channel, meta, decision)
                when (decision.kind) {
                    DecisionKind.SKIP -> skipped++
                    DecisionKind.REJECT_NO_SPACE -> failed++
                    else -> {
                        var retried = false
                        // Every kind other than SKIP and REJECT_NO_SPACE sends the asset. A null
                        // bitmap becomes empty, which means every chunk is sent.
                        var resume = decision.haveChunks ?: ByteArray(0)
                        while (true) {
                            publish(meta)
                            val attempt = sendAsset(channel, source, meta, resume) { readBytes, sentBytes, verifying ->
                                publish(meta, readBytes, sentBytes, verifying)
                            }
                            bytes += attempt.bytes
                            // A corrupt transfer is retried once from scratch.
                            if (attempt.status == AssetStatus.CORRUPT &&
                                !attempt.sourceFailed &&
                                !retried
                            ) {
                                // The retry uses an empty bitmap, so all chunks are resent. An
                                // attempt whose source failed goes straight to failed.
                                retried = true
                                resume = ByteArray(0)
                                continue
                            }
                            if (attempt.status == AssetStatus.VERIFIED) sent++ else failed++
                            break
                        }
                    }
                }
                publish()
            }
        }

        // Bye is sent only after every batch has been offered and each of its decisions handled.
        channel.send(Bye)
        return TransferStats(sent, skipped, failed, bytes)
    }

    /**
     * RESUME must carry a bitmap whose highest set chunk lies below the chunk count of a known
     * size. Every other kind must carry no bitmap.
     */
    private suspend fun validateDecision(channel: MessageChannel, meta: AssetMeta, decision: Decision) {
        val haveChunks = decision.haveChunks
        if (decision.kind == DecisionKind.RESUME) {
            val size = meta.size
            // A trailing zero byte makes the bitmap non-canonical.
            if (haveChunks == null ||
                (haveChunks.isNotEmpty() && haveChunks.last() == 0.toByte()) ||
                (size != null && ChunkBitmap.highest(haveChunks) >= chunkCount(size))
            ) {
                channel.rejectTransfer("invalid resume bitmap")
            }
        } else if (haveChunks != null) {
            channel.rejectTransfer("unexpected resume bitmap")
        }
    }

    /**
     * Returns the receiver's status and the count of chunk bytes actually put on the channel;
     * chunks marked in haveChunks are read and hashed but not sent.
     */
    private suspend fun sendAsset(
        channel: MessageChannel,
        source: AssetSource,
        meta: AssetMeta,
        haveChunks: ByteArray,
        report: suspend (readBytes: Long, sentBytes: Long, verifying: Boolean) -> Unit,
    ): Attempt {
        var wireBytes = 0L
        try {
            val key = meta.sourceKey
            val end = SourceReader(sourceCall { source.open(meta) }).use { reader ->
                Blake2b256Stream().use { digest ->
                    // Read buffer is capped at 8 MiB.
                    val capacity = min(CHUNK_SIZE.toLong(), (meta.size ?: CHUNK_SIZE.toLong()).coerceAtLeast(1))
                    val buffer = ByteArray(capacity.toInt())
                    var chunkIndex = 0
                    var totalSize = 0L
                    while (true) {
                        var filled = 0
                        var eof = false
                        // The buffer is filled completely unless the source ends first, so every
                        // chunk except the last has exactly buffer.size bytes, however the source
                        // splits its reads.
                        while (filled < buffer.size) {
                            val count = reader.read(buffer, filled, buffer.size - filled)
                            if (count == -1) {
                                eof = true
                                break
                            }
                            // A zero count would spin forever, and an oversized count would claim
                            // bytes that were never written.
                            if (count <= 0 || count > buffer.size - filled) {
                                throw SourceFailure(Exception("invalid source read count"))
                            }
                            filled += count
                        }
                        // An empty source gives zero chunks and an AssetEnd with total size 0.
                        if (filled == 0) break
                        if (chunkIndex == Int.MAX_VALUE) {
                            channel.rejectTransfer("source exceeds chunk index range")
                        }
                        // The buffer is refilled on the next pass, so the async hash and the Chunk
                        // message need their own copy, trimmed to filled.
                        val data = buffer.copyOf(filled)
                        // Chunks the receiver already holds still go into the asset digest, so the
                        // final digest covers the whole asset.
                        val chunkDigest = if (ChunkBitmap.contains(haveChunks, chunkIndex)) {
                            digest.update(data)
                            null
                        } else {
                            // Hash the chunk alongside the running asset digest.
                            coroutineScope {
                                val chunk = async {
                                    Blake2b256Stream().use { chunkStream ->
                                        chunkStream.update(data)
                                        chunkStream.finish()
                                    }
                                }
                                digest.update(data)
                                // coroutineScope does not return until the chunk hash finishes,
                                // and its result becomes chunkDigest.
                                chunk.await()
                            }
                        }
                        totalSize += filled
                        if (chunkDigest != null) {
                            channel.send(Chunk(key, chunkIndex, data, chunkDigest))
                            // Only sent chunk data is counted, not skipped chunks or message
                            // overhead.
                            wireBytes += data.size
                        }
                        report(totalSize, wireBytes, false)
                        chunkIndex++
                        if (eof) break
                    }
                    // After the loop, chunkIndex is the number of chunks read, so a bitmap bit at
                    // or beyond it names a chunk the source never produced.
                    if (ChunkBitmap.highest(haveChunks) >= chunkIndex) {
                        channel.rejectTransfer("resume bitmap exceeds source length")
                    }
                    AssetEnd(key, totalSize, chunkIndex, digest.finish())
                }
            }
            channel.send(end)
            // verifying is true while the sender waits for the receiver's result.
            report(end.totalSize, wireBytes, true)

            return Attempt(readResult(channel, meta.sourceKey), wireBytes)
        } catch (fail: SourceFailure) {
            // An aborted asset still gets an AssetResult, which keeps replies in step with assets.
            // A VERIFIED result for it is rejected.
            channel.send(AssetAbort(meta.sourceKey))
            val status = readResult(channel, meta.sourceKey)
            if (status == AssetStatus.VERIFIED) {
                channel.rejectTransfer("aborted asset cannot be verified")
            }
            // sourceFailed prevents send from retrying this attempt even when the status is
            // CORRUPT.
            return Attempt(status, wireBytes, sourceFailed = true)
        }
    }

    /**
     * Accepts only an AssetResult for the given key. Anything else, including a result for another
     * asset, rejects the transfer.
     */
    private suspend fun readResult(channel: MessageChannel, sourceKey: String): AssetStatus {
        val result = channel.receiveTransfer()
        if (result !is AssetResult || result.sourceKey != sourceKey) {
            channel.rejectTransfer("unexpected asset result")
        }
        return result.status
    }

    /**
     * Inlining lets the block call suspend functions, as SourceReader.read does. Cancellation is
     * rethrown so a cancelled coroutine is not counted as a failed asset. Only Exception is
     * wrapped, so Errors propagate unchanged.
     */
    @Throws(SourceFailure::class)
    private inline fun <T> sourceCall(block: () -> T): T = try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (fail: Exception) {
        // Source failures terminate only this asset.
        throw SourceFailure(fail)
    }

    /**
     * Result of one sendAsset call; bytes counts only the chunk data sent during that attempt.
     */
    private data class Attempt(
        val status: AssetStatus,
        val bytes: Long,
        val sourceFailed: Boolean = false,
    )

    /**
     * Routes every read and close through sourceCall, so a failure while `use` closes the reader
     * also surfaces as SourceFailure and is caught in sendAsset.
     */
    private class SourceReader(private val reader: AssetReader) : AssetReader {
        override suspend fun read(buf: ByteArray, off: Int, len: Int): Int = sourceCall {
            reader.read(buf, off, len)
        }

        override fun close() = sourceCall {
            reader.close()
        }
    }

    private class SourceFailure(cause: Exception) : Exception("asset source failed", cause)
}
