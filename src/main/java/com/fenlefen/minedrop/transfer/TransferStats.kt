package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Msg
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Outcome counts and byte total of a transfer. */
data class TransferStats(val sent: Int, val skipped: Int, val failed: Int, val bytes: Long)

/** Chunk payload size: 8 MiB. */
const val CHUNK_SIZE: Int = 8 * 1024 * 1024

/** Max file descriptors offered in one Offer. */
const val OFFER_SIZE: Int = 500

/** Disk headroom the receiver keeps free. 64 MiB. */
const val SPACE_RESERVE: Long = 64L * 1024 * 1024

/** Ceil(size / CHUNK_SIZE). */
fun chunkCount(size: Long): Long =
    if (size == 0L) 0L else (1 + (size - 1) / CHUNK_SIZE.toLong())

/**
 * Receives the next control message and surfaces a peer `ERROR` as
 * [RemoteTransferError] instead of leaking it back through [MessageChannel].
 */
internal suspend fun MessageChannel.receiveTransfer(): Msg =
    when (val message = receive()) {
        is Error -> throw RemoteTransferError(message.code)
        else -> message
    }

/**
 * Sends a generic PROTOCOL_ERROR, closes the channel, and then rethrows
 * [message] as [ProtocolViolation]. Cancellation and non-[Exception] throwables
 * from the send are rethrown as they are, after the channel is closed.
 */
internal suspend fun MessageChannel.rejectTransfer(message: String): Nothing {
    // Created before sending so that send and close failures can be attached to it as suppressed
    // exceptions.
    val failure = ProtocolViolation(message)
    try {
        send(Error(ErrorCode.PROTOCOL_ERROR))
    } catch (cancelled: CancellationException) {
        // Rethrown rather than suppressed so cancellation still propagates; the finally block
        // still closes the channel.
        throw cancelled
    } catch (cause: Exception) {
        failure.addSuppressed(cause)
    } finally {
        // Close must run even when the coroutine is already cancelled, or a cancelled send would
        // leave the channel open.
        withContext(NonCancellable) {
            try {
                close()
            } catch (error: Exception) {
                failure.addSuppressed(error)
            }
        }
    }
    throw failure
}
