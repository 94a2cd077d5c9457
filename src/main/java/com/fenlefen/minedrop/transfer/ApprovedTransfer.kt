/*
 * Wraps a secure session in a message channel limited to one approved transfer, checking every
 * sent or received message against the peer identity, the manifest binding and the approved
 * entries. The constructor fixes a manifest snapshot, its binding and an id-to-entry map. Then
 * validate and every send or receive first re-run checkLive, which also needs the session's
 * trusted identity to still equal the peer. A pre-fetched first message, if given, is returned by
 * the first receive before the session is read.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.wire.AssetAbort
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetResult
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import com.fenlefen.minedrop.wire.TransferEntryAbort
import com.fenlefen.minedrop.wire.TransferFinished
import com.fenlefen.minedrop.wire.TransferReady

import kotlin.Result

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ApprovedTransfer internal constructor(
    val remoteIdentity: DeviceIdentity,
    val direction: TransferDirection,
    manifest: TransferManifest,
    val destination: String?,
    private val session: SecureSession,
    private val live: () -> Boolean,
    private var first: Deferred<Result<Msg>>? = null,
) {
    /**
     * Read once at construction, so it reflects the session's trust when this object was built.
     */
    internal val trustEpoch = session.trustedEpoch()
    private val snapshot = manifest.snapshot()
    private val binding = TransferBinding.of(snapshot)
    /**
     * Message sourceKey and entryId values are looked up here. With duplicate ids, associateBy
     * keeps the last entry.
     */
    private val entries = snapshot.entries.associateBy { it.id }
    /**
     * Serializes receives so only one caller can take the pre-fetched first message.
     */
    private val readLock = Mutex()

    val manifest: TransferManifest
        get() = snapshot.snapshot()

    fun validate(identity: DeviceIdentity, manifest: TransferManifest) {
        checkLive()
        // The offered manifest's binding is compared with the one fixed at construction, not with
        // the live manifest property.
        if (identity != remoteIdentity || TransferBinding.of(manifest) != binding) {
            throw TransportException("transfer permission does not match identity or manifest")
        }
    }

    val channel: MessageChannel =
        object : MessageChannel {
            override suspend fun send(msg: Msg) {
                checkMessage(msg, sending = true)
                session.send(msg)
            }

            override suspend fun receive(): Msg =
                readLock.withLock {
                    checkLive()
                    val pending = first
                    // Cleared before awaiting, so a failed pending result is thrown only once and
                    // later receives read from the session.
                    first = null
                    val message = pending?.await()?.getOrThrow() ?: session.receive()
                    checkMessage(message, sending = false)
                    message
                }

            override suspend fun close() {
                session.close()
            }
        }

    private fun checkLive() {
        if (!live() || session.trustedIdentity() != remoteIdentity) {
            throw TransportException("transfer permission is no longer valid")
        }
    }

    private fun checkMessage(message: Msg, sending: Boolean) {
        checkLive()
        // A cancel for this binding ends the transfer in either direction and is checked before
        // any direction rule.
        if (message is TransferCancel && message.binding == binding) throw TransferCancelled()
        // Error is qualified because a bare Error would resolve to Kotlin's built-in kotlin.Error.
        if (message == Bye || message is com.fenlefen.minedrop.wire.Error) return
        // True when the message travels the data direction: sending on a SEND transfer, or
        // receiving on any other direction. Example: a SEND transfer receiving gets false, so only
        // TransferReady, TransferFinished and AssetResult pass.
        val senderData = (direction == TransferDirection.SEND) == sending
        val key =
            when {
                !senderData && (message is TransferReady || message is TransferFinished) -> {
                    val actual = if (message is TransferReady) message.binding else (message as TransferFinished).binding
                    if (actual != binding) throw TransportException("transfer response does not match permission")
                    return
                }
                senderData && message is Chunk -> message.sourceKey
                senderData && message is AssetEnd -> message.sourceKey
                senderData && message is AssetAbort -> message.sourceKey
                senderData && message is TransferEntryAbort -> message.entryId
                !senderData && message is AssetResult -> message.sourceKey
                else -> throw TransportException("unexpected message in an approved transfer")
            }
        val entry = entries[key] ?: throw TransportException("entry was not approved")
        // Applies to every data message, including AssetEnd and both abort kinds, not just chunks.
        if (senderData && entry.kind == TransferContentKind.FOLDER) {
            throw TransportException("folder cannot carry file data")
        }
        when (message) {
            is Chunk -> {
                // Chunks are at most 8 MiB; an entry without a known size is not bounded.
                val offset = message.index * CHUNK_SIZE.toLong()
                val size = entry.size
                // The index is multiplied by a Long, so the offset cannot overflow Int. Checking
                // offset > size first keeps size - offset non-negative. Example: a 10 MiB entry
                // accepts index 1 with up to 2 MiB of data but rejects index 2, whose 16 MiB
                // offset exceeds the size.
                if (
                    message.index < 0 ||
                    message.data.isEmpty() ||
                    message.data.size > CHUNK_SIZE ||
                    message.digest.size != 32 ||
                    (size != null && (offset > size || message.data.size > size - offset))
                ) throw TransportException("chunk exceeds the approved entry")
            }
            is AssetEnd -> {
                val size = entry.size
                // The declared chunk count must equal chunkCount of the declared total. When the
                // entry's size is known, the total must match it exactly.
                if (
                    message.totalSize < 0 ||
                    message.chunkCount < 0 ||
                    message.digest.size != 32 ||
                    chunkCount(message.totalSize) != message.chunkCount.toLong() ||
                    (size != null && size != message.totalSize)
                ) throw TransportException("termination does not match the approved entry")
            }
            else -> Unit
        }
    }
}
