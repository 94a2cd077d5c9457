package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.noise.HandshakeState
import com.fenlefen.minedrop.noise.Pattern
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Hello
import com.fenlefen.minedrop.wire.HelloAck
import com.fenlefen.minedrop.wire.PairAccept
import com.fenlefen.minedrop.wire.PairRequest
import com.fenlefen.minedrop.wire.negotiate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Accepts inbound connections, runs the responder side of the Noise
 * handshake and hands each established session to the matching callback.
 * Selector 1 is a PSK pairing (NNpsk0), selector 2 is IK version 1 and
 * selector 4 is IK version 2.
 */
public class Listener(
    private val tcp: TcpListener,
    private val store: Store,
    offer: PairingOffer?,
    private val config: SessionConfig,
    private val onPaired: (Peer) -> Unit,
    private val onSession: suspend (SecureSession, Peer) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val firstConnection: FirstConnectionHandler? = null,
    private val trustedConnection: TrustedConnectionHandler? = null,
) {
    /**
     * Both handlers may be null, but at most one may be set; later code relies on this when
     * choosing a branch for selector 3.
     */
    init {
        require(!(firstConnection != null && trustedConnection != null)) {
            "choose one first connection handler"
        }
    }

    /**
     * Set once by close(). The accept loop, register and error reporting all check it, so failures
     * caused by shutting down are not reported.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Holds an immutable set that is replaced by compare-and-set. close() closes every socket in
     * it, which aborts any handshake or session still running on that socket.
     */
    private val active = AtomicReference<Set<TcpSocket>>(emptySet())
    /**
     * Changed only through getAndSet, so each offer it replaces is handed to just one caller to
     * revoke.
     */
    private val pairing = AtomicReference(offer)

    /** Serialises handling of the version-1 selectors. */
    private val legacy = Mutex()

    /** Installs a new pairing offer and revokes the previous one. */
    public fun replacePairingOffer(offer: PairingOffer) {
        // Swapping and revoking in one step means no replaced offer stays usable, even when
        // replacePairingOffer and close race.
        pairing.getAndSet(offer)?.revoke()
    }

    /** Accepts until closed or accepting fails. */
    public suspend fun run(): Unit = coroutineScope {
        try {
            while (!closed.get()) {
                // Checks for cancellation before every accept, so a cancelled scope stops even
                // while closed is still false.
                currentCoroutineContext().ensureActive()
                val socket = try {
                    tcp.accept()
                } catch (fault: TransportException) {
                    // An accept failure after close() is the expected result of closing tcp, so
                    // only failures on an open listener reach onError.
                    if (!closed.get()) onError(fault)
                    break
                }
                // A refused socket is closed before any byte is read from it, which keeps the
                // number of live connections at 16 or fewer.
                if (!register(socket)) {
                    socket.close()
                    continue
                }
                // With a trusted-connection handler, connections are served concurrently.
                if (trustedConnection == null) {
                    // Here the next accept waits until this connection, including its session
                    // callback, has finished.
                    serve(socket)
                } else {
                    launch { serve(socket) }
                }
            }
        } finally {
            // close() runs inside try so that cancelChildren still runs if close throws, stopping
            // connections launched concurrently.
            try {
                close()
            } finally {
                coroutineContext.cancelChildren()
            }
        }
    }

    /**
     * Retries when another thread changes the set between get and compareAndSet. For example, with
     * 16 sockets registered this returns false and registers nothing.
     */
    private fun register(socket: TcpSocket): Boolean {
        while (true) {
            val current = active.get()
            // At most 16 connections are handled at once.
            if (closed.get() || current.size >= 16) return false
            if (active.compareAndSet(current, current + socket)) return true
        }
    }

    private suspend fun serve(socket: TcpSocket) {
        try {
            if (!closed.get()) {
                val selector = withHandshakeTimeout(config) { readSelector(socket) }
                // Selectors 1 and 2 run one at a time under the legacy mutex, including their
                // session callbacks. All other selectors run without the lock.
                if (selector in 1..2) {
                    legacy.withLock { handle(socket, selector) }
                } else {
                    handle(socket, selector)
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so it spreads to the scope instead of being reported
            // through onError.
            throw cancellation
        } catch (t: Throwable) {
            if (!closed.get()) onError(t)
        } finally {
            // Frees the slot taken by register before the socket closes, using the same
            // compare-and-set retry.
            while (true) {
                val current = active.get()
                if (active.compareAndSet(current, current - socket)) break
            }
            socket.close()
        }
    }

    public fun close() {
        // Only the first call does anything, so close is safe to call from run's finally block and
        // from outside.
        if (closed.compareAndSet(false, true)) {
            pairing.getAndSet(null)?.revoke()
            try {
                tcp.close()
            } finally {
                // The finally block closes sockets still being handled even if closing tcp throws.
                active.get().forEach { it.close() }
            }
        }
    }

    private suspend fun readSelector(socket: TcpSocket): Int {
        socket.readTimeout = config.handshakeMs
        val b = ByteArray(1)
        socket.readFully(b)
        // Byte is signed, so wire values 128 to 255 become negative. They match no selector and
        // are rejected.
        return b[0].toInt()
    }

    private suspend fun handle(socket: TcpSocket, selector: Int) {
        // Kept outside the timeout block so the outer finally can close whichever of these was
        // created.
        var accepted: Accepted? = null
        var first: PendingFirstConnection? = null
        try {
            // Only the handshake, Hello and pairing exchange run under the timeout. The callbacks
            // further down do not.
            withHandshakeTimeout(config) {
                socket.readTimeout = config.handshakeMs
                // Selector 3 is answered by the first-connection exchange.
                if (selector == FirstConnection.SELECTOR) {
                    if (firstConnection == null && trustedConnection == null) {
                        throw HandshakeRejected()
                    }
                    first = with(FirstConnection) { socket.respond(store.identity { X25519.keyPair() }, config) }
                    return@withHandshakeTimeout
                }
                val established = handshake(socket, selector)
                accepted = established
                val s = established.session
                val hello = s.receive()
                // Smart casting hello to Hello afterwards only compiles because reject never
                // returns.
                if (hello !is Hello) s.reject(ErrorCode.PROTOCOL_ERROR)
                // Selector 4 offers protocol version 2, every other one version 1.
                val version = negotiate(
                    listOf(if (selector == 4) 2 else 1),
                    hello.versions,
                ) ?: s.reject(ErrorCode.NO_COMMON_VERSION)
                s.send(HelloAck(version))
                s.startKeepAlive()
                if (established.peer != null) return@withHandshakeTimeout // already-trusted peer: no pairing exchange

                // After HelloAck, a pairing session must send a PairRequest carrying a key of
                // exactly KEY_SIZE bytes.
                val req = s.receive() as? PairRequest ?: s.reject(ErrorCode.PROTOCOL_ERROR)
                if (req.staticKey.size != KeyPair.KEY_SIZE) s.reject(ErrorCode.PROTOCOL_ERROR)
                val peer = store.upsertPeer(req.staticKey, req.name)
                s.bindTrust(store, peer)
                val ours = store.identity { X25519.keyPair() }
                // pairingName is set for selector 1, and that is the only selector that reaches
                // this point with no peer.
                s.send(PairAccept(ours.publicKey, established.pairingName!!))
                onPaired(peer)
                // After PairAccept the peer must send Bye. A pairing connection is never passed to
                // onSession and is closed in the finally block.
                when (s.receive()) {
                    Bye -> Unit
                    else -> s.reject(ErrorCode.PROTOCOL_ERROR)
                }
            }

            val pending = first
            if (pending != null) {
                val trusted = trustedConnection
                if (trusted != null) {
                    val connection = TrustedDevices.accept(pending, store, trusted)
                    try {
                        trusted.onSession(connection)
                    } finally {
                        connection.session.close()
                    }
                } else {
                    // Non-null because selector 3 needs one handler, and trustedConnection is null
                    // in this branch.
                    val handler = firstConnection!!
                    val connection = pending.verify(handler.compare)
                    try {
                        handler.onVerified(connection)
                    } finally {
                        connection.session.close()
                    }
                }
            } else {
                val established = accepted!!
                // A pairing session has a null peer, so it gets no callback here.
                if (established.peer != null) {
                    if (established.version == 2) {
                        // Version 2 only comes from selector 4, which handshake rejects when
                        // trustedConnection is null.
                        trustedConnection!!.onSession(
                            TrustedConnection(established.session, established.peer)
                        )
                    } else {
                        onSession(established.session, established.peer)
                    }
                }
            }
        } finally {
            // Sessions are closed here even when a callback or the timeout failed.
            accepted?.session?.close()
            first?.close()
        }
    }

    /**
     * Responder side of the handshake for the given selector. A pairing
     * selector consumes the current offer; IK selectors require a known peer.
     */
    @Throws(HandshakeRejected::class)
    private suspend fun handshake(
        socket: TcpSocket,
        selector: Int,
    ): Accepted {
        if (selector !in 1..2 && selector != 4) {
            throw HandshakeRejected()
        }
        if (selector == 4 && trustedConnection == null) {
            throw HandshakeRejected()
        }
        // The first Noise message is read before the pairing offer is looked up.
        val first = socket.readNoiseMessage()

        val offer = pairing.get()
        val psk = if (selector == 1) {
            // A pairing handshake needs a current offer that still has a PSK available.
            offer?.availablePsk() ?: throw HandshakeRejected()
        } else {
            null
        }

        val keys = store.identity { X25519.keyPair() }
        val pattern =
            if (selector == 1) Pattern.NNpsk0 else Pattern.IK
        // The prologue ties the handshake to the version and selector. For example, selector 4
        // gives "MINEDROP/2" followed by the byte 4, so a peer using a different selector fails
        // the handshake.
        val prologue = "MINEDROP/${if (selector == 4) 2 else 1}".encodeToByteArray() + selector.toByte()
        val state = HandshakeState(
            pattern = pattern,
            initiator = false,
            prologue = prologue,
            staticKeyPair = if (selector != 1) keys else null,
            psk = psk,
        )
        val payload = state.readMessage(first)
        val pairingPeer = if (selector == 1) {
            // The offer is used up only after readMessage has returned for its PSK.
            offer!!.consume()
            null
        } else {
            // For IK, the key the initiator sent must belong to a stored peer.
            store.peerByKey(state.remoteStaticKey!!) ?: throw HandshakeRejected()
        }
        if (payload.isNotEmpty()) throw TransportException("handshake payload must be empty")
        socket.writeNoiseMessage(state.writeMessage())
        // The two ciphers are destructured as receive first, then send, for the responder side.
        val (receive, send) = state.split()
        val established = SecureSession(
            socket,
            send,
            receive,
            config,
            selector == 1,
            if (selector == 4) 2 else 1,
        )
        // IK sessions are bound to their peer here. Pairing sessions are bound only after the
        // PairRequest.
        pairingPeer?.let { established.bindTrust(store, it) }
        val name = if (selector == 1) offer!!.name else null
        return Accepted(established, pairingPeer, name, if (selector == 4) 2 else 1)
    }

    /**
     * A null peer marks a pairing session, and version is 2 only for selector 4.
     */
    private class Accepted(
        val session: SecureSession,
        val peer: Peer?,
        val pairingName: String?,
        val version: Int,
    )
}
