package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.noise.CipherState
import com.fenlefen.minedrop.noise.MessageTooLarge
import com.fenlefen.minedrop.noise.NoiseException
import com.fenlefen.minedrop.noise.NonceExhausted
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.TrustAuthorization
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Hello
import com.fenlefen.minedrop.wire.HelloAck
import com.fenlefen.minedrop.wire.KeepAlive
import com.fenlefen.minedrop.wire.LogicalFraming
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.MsgCodec
import com.fenlefen.minedrop.wire.PairAccept
import com.fenlefen.minedrop.wire.PairRequest
import com.fenlefen.minedrop.wire.TransferControl
import com.fenlefen.minedrop.wire.WireException

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An established secure session: Noise-encrypted [Msg] application
 * messages over a [TcpSocket]. Received `KeepAlive` messages are skipped.
 *
 * [send], [receive], [reject], [close] and [shutdown] may be called
 * concurrently; sends and receives are serialized by their own locks.
 *
 * The session owns its [socket]. On a transport failure the session shuts
 * down and keeps the first cause for every later operation. A revoked trust
 * grant shuts the session down and closes the socket.
 */
public class SecureSession internal constructor(
    private val socket: TcpSocket,
    private val sending: CipherState,
    private val receiving: CipherState,
    internal val config: SessionConfig,
    private val pairing: Boolean,
    /** The negotiated wire version; [TransferControl] messages are only
     * allowed on a version 2 session. */
    internal val protocolVersion: Int = 1,
) : MessageChannel {

    private val sendLock = Mutex()
    private val receiveLock = Mutex()
    private val closed = AtomicBoolean(false)
    private val failure = AtomicReference<TransportException?>(null)
    private val authorization = AtomicReference<TrustAuthorization?>(null)
    private val closure = CompletableDeferred<TransportException?>()
    private val sentAt = AtomicLong(config.clock())
    private val sentKeepAlives = AtomicInteger(0)
    /**
     * A SupervisorJob keeps one failed write watchdog from cancelling the keep-alive loop or other
     * watchdogs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var keepAlive: Job? = null
    internal val keepAlivesSent: Int
        get() = sentKeepAlives.get()

    internal suspend fun awaitClosure(): TransportException? = closure.await()

    /** The identity of the trust authorization bound to this session.
     * Requires protocol v2; throws [TrustRevoked] when no trust is bound. */
    @Throws(TrustRevoked::class)
    internal fun trustedIdentity(): DeviceIdentity {
        ensureOpen()
        if (protocolVersion != 2) {
            throw TransportException("general transfers require protocol v2")
        }
        return authorization.get()?.identity ?: throw TrustRevoked()
    }

    /** The epoch of the trust authorization bound to this session. */
    @Throws(TrustRevoked::class)
    internal fun trustedEpoch(): Long {
        trustedIdentity()
        return authorization.get()?.epoch ?: throw TrustRevoked()
    }

    /** Widen the blocking-read timeout to `handshakeMs` + [ms] (capped at
     * Int.MAX_VALUE); null restores `idleMs`. */
    internal fun setConsentTimeout(ms: Long?) {
        // For example, handshakeMs 10000 and ms 30000 give 40000; a sum above Int.MAX_VALUE is
        // capped at 2147483647.
        socket.readTimeout = ms?.let { (config.handshakeMs + it).coerceAtMost(Int.MAX_VALUE.toLong()) }
            ?: config.idleMs
    }

    /** Bind the store's trust authorization for [peer] to this session.
     * Revocation shuts the session down and closes the socket. */
    internal fun bindTrust(store: Store, peer: Peer) {
        val grant = store.authorize(peer) { shutdown(TrustRevoked()) }
        // Only one grant may be bound; a second grant is released before the error is thrown.
        if (!authorization.compareAndSet(null, grant)) {
            grant.close()
            throw TransportException("session trust is already bound")
        }
        // A shutdown that ran before the compareAndSet above found no grant to close, so the
        // stored grant is closed here; ensureOpen then throws the recorded cause.
        if (closed.get()) grant.close()
        ensureOpen()
    }

    internal fun startKeepAlive() {
        socket.readTimeout = config.idleMs
        if (config.keepAliveMs <= 0 || keepAlive != null) return
        keepAlive = scope.launch {
            try {
                while (isActive) {
                    // For example, keepAliveMs 15000 with the last part sent 10000 ms ago waits
                    // 5000 ms before checking again.
                    val remaining = config.keepAliveMs - (config.clock() - sentAt.get())
                    if (remaining > 0) { delay(remaining); continue }
                    sendLock.withLock {
                        ensureOpen()
                        // Re-checked under the lock: a send that ran while this coroutine waited
                        // may have reset sentAt, and then no keep-alive is needed.
                        if (config.clock() - sentAt.get() >= config.keepAliveMs)
                            writeMessage(KeepAlive)
                    }
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so shutdown and scope cancellation end the loop without
                // being treated as a transport failure.
                throw c
            } catch (t: TransportException) {
                shutdown(t)
            }
        }
    }

    internal suspend fun confirmTrustCommitted(initiator: Boolean) {
        // Use the handshake timeout while the version echo is exchanged.
        socket.readTimeout = config.handshakeMs
        try {
            withHandshakeTimeout(config) {
                if (initiator) {
                    send(Hello(listOf(2)))
                    when (val reply = receive()) {
                        is Error -> throw RemoteError(reply.code)
                        HelloAck(2) -> Unit
                        else -> reject(ErrorCode.PROTOCOL_ERROR)
                    }
                } else {
                    val hello = receive()
                    // reject returns Nothing, so hello is smart-cast to Hello below.
                    if (hello !is Hello) reject(ErrorCode.PROTOCOL_ERROR)
                    if (2 !in hello.versions) reject(ErrorCode.NO_COMMON_VERSION)
                    send(HelloAck(2))
                }
            }
        } finally {
            // A closed socket keeps its timeout; otherwise the idle timeout is restored even when
            // the exchange failed.
            if (!closed.get()) socket.readTimeout = config.idleMs
        }
    }

    override suspend fun send(msg: Msg) {
        sendLock.withLock {
            ensureOpen()
            writeMessage(msg)
        }
    }

    private suspend fun writeMessage(msg: Msg) = withContext(Dispatchers.IO) {
        ensureOpen()
        val progressedAt = AtomicLong(config.clock())
        // Shuts the session down when no part has been written for `idleMs`.
        val deadline = scope.launch {
            if (!isActive) return@launch
            delay(config.idleMs)
            while (true) {
                // For example, idleMs 30000 with the last part written 12000 ms ago waits another
                // 18000 ms; no progress for idleMs shuts the session down.
                val remaining = config.idleMs - (config.clock() - progressedAt.get())
                if (remaining <= 0) {
                    shutdown(TransportException("TCP write timed out"))
                    return@launch
                }
                if (!isActive) return@launch
                delay(remaining)
            }
        }
        try {
            // A v2 control message on a v1 session is a protocol error.
            if (msg is TransferControl && protocolVersion != 2)
                throw WireException(ErrorCode.PROTOCOL_ERROR, "v2 control on a v1 session")
            for (part in LogicalFraming.parts(MsgCodec.encode(msg))) {
                writePart(part)
                progressedAt.set(config.clock())
            }
            // Counted only after every part of the KeepAlive is written.
            if (msg == KeepAlive) sentKeepAlives.incrementAndGet()
        } catch (e: NoiseException) {
            throw fail("Noise encryption failed", e)
        } catch (e: WireException) {
            throw fail("message encoding failed", e)
        } catch (e: TransportException) {
            shutdown(e); throw e
        } finally {
            deadline.cancel()
        }
    }

    override suspend fun receive(): Msg = withContext(Dispatchers.IO) {
        receiveLock.withLock { readMessage() }
    }

    private suspend fun readMessage(): Msg {
        ensureOpen()
        val assembler = LogicalFraming.Assembler()
        return try {
            while (true) {
                val ct = socket.readNoiseMessage()
                // Parts are decrypted strictly in arrival order with empty associated data; the
                // assembler returns null until the last part of a message arrives.
                val payload = assembler.feed(receiving.decryptWithAd(ByteArray(0), ct))
                if (payload != null) {
                    val msg = MsgCodec.decode(payload)
                    // Reading can block for a long time, so closure and revocation are checked
                    // again before the message is handed out.
                    ensureOpen() // re-check closure and revocation before delivering
                    // A v2 control message on a v1 session is a protocol error
                    if (msg is TransferControl && protocolVersion != 2)
                        throw WireException(ErrorCode.PROTOCOL_ERROR, "v2 control on a v1 session")
                    // PairRequest/PairAccept are legal only on a pairing session
                    if (!pairing && (msg is PairRequest || msg is PairAccept))
                        throw WireException(ErrorCode.PROTOCOL_ERROR)
                    if (msg is KeepAlive) continue
                    return msg
                }
            }
            // Never reached, because the loop leaves only by return or throw.
            error("unreachable")
        } catch (e: WireException) {
            reject(e.code, e)
        } catch (e: NoiseException) {
            throw fail("Noise authentication failed", e)
        } catch (e: TransportException) {
            shutdown(e); throw e
        }
    }

    /**
     * Encrypt and send one already-framed plaintext part under the send lock.
     *
     * [tamper] receives the ciphertext before it is written, so it can
     * corrupt what the peer authenticates.
     */
    @Throws(MessageTooLarge::class, NonceExhausted::class)
    internal suspend fun sendRawPart(plaintext: ByteArray, tamper: (ByteArray) -> Unit = {}) =
        sendLock.withLock {
            ensureOpen()
            writePart(plaintext, tamper)
        }

    /**
     * Encrypt and write one physical Noise part, then record the send time.
     */
    @Throws(MessageTooLarge::class, NonceExhausted::class)
    private suspend fun writePart(plaintext: ByteArray, tamper: (ByteArray) -> Unit = {}) {
        val ciphertext = sending.encryptWithAd(ByteArray(0), plaintext)
        tamper(ciphertext)
        socket.writeNoiseMessage(ciphertext)
        // Updated after every part, so a long multi-part message keeps the keep-alive loop from
        // adding a KeepAlive between its parts.
        sentAt.set(config.clock())
    }

    /** Shutdown on a protocol violation, after trying to send the peer an [Error]. */
    internal suspend fun reject(code: ErrorCode, cause: Throwable? = null): Nothing {
        val error = TransportException("protocol rejected: $code", cause)
        try {
            send(Error(code))
        } catch (e: TransportException) {
            error.addSuppressed(e)
        } catch (e: Throwable) {
            shutdown(error)
            throw e
        }
        shutdown(error)
        throw error
    }

    private fun ensureOpen() {
        if (closed.get())
            throw failure.get() ?: TransportException("session is closed")
        try {
            authorization.get()?.check()
        } catch (revoked: TrustRevoked) {
            shutdown(revoked)
            throw revoked
        }
    }

    private fun fail(message: String, cause: Throwable?): TransportException =
        TransportException(message, cause).also { shutdown(it) }

    internal fun shutdown(cause: TransportException? = null) {
        // The cause is recorded before the closed flag is tested, so the first cause wins even
        // when another thread has already started shutting down.
        cause?.let { failure.compareAndSet(null, it) }
        // Only the first caller closes the socket, cancels the scope, releases the grant and
        // completes closure.
        if (!closed.compareAndSet(false, true)) return
        try {
            socket.close()
        } finally {
            scope.cancel()
            authorization.getAndSet(null)?.close()
            // Read after the socket is closed, so closure carries whichever cause was recorded
            // first; a plain close() with no earlier failure completes it with null.
            closure.complete(failure.get())
        }
    }

    /**
     * Waits under NonCancellable for the scope's jobs and for any in-flight send or receive to
     * release its lock, so close() returns only after all of them have finished.
     */
    override suspend fun close() {
        shutdown()
        withContext(NonCancellable) {
            scope.coroutineContext.job.join()
            sendLock.withLock { }
            receiveLock.withLock { }
        }
    }
}

// Reads a Noise message framed by a 2-byte big-endian length. If
// `rejectEmptyReply` is set, EOF before any byte of the length is surfaced as
// HandshakeRejected.
suspend fun TcpSocket.readNoiseMessage(rejectEmptyReply: Boolean = false): ByteArray {
    val len = ByteArray(2)
    try {
        readFully(len)
    } catch (e: EndOfStream) {
        if (rejectEmptyReply && e.bytesRead == 0) throw HandshakeRejected(e)
        throw e
    }
    // Big-endian decode masks each byte to 0..255, so bytes 0x01, 0x2C give a length of 300.
    val n = ((len[0].toInt() and 0xFF) shl 8) or (len[1].toInt() and 0xFF)
    // A zero length is refused, so the result is never an empty array.
    if (n == 0) throw TransportException("empty Noise frame")
    val msg = ByteArray(n)
    readFully(msg)
    return msg
}

suspend fun TcpSocket.writeNoiseMessage(msg: ByteArray) {
    // The two-byte length prefix caps a frame at 65535 bytes.
    if (msg.size !in 1..65535) throw TransportException("invalid Noise frame size")
    writeFully(byteArrayOf((msg.size ushr 8).toByte(), msg.size.toByte()))
    writeFully(msg)
}
