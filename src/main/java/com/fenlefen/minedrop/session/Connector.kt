package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.noise.HandshakeState
import com.fenlefen.minedrop.noise.Pattern
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Hello
import com.fenlefen.minedrop.wire.HelloAck
import com.fenlefen.minedrop.wire.PairAccept
import com.fenlefen.minedrop.wire.PairRequest

/** Client-side connection logic: first contact and paired contact. */
object Connector {
    /**
     * First contact via the QR code: a one-shot `NNpsk0` connection is
     * opened, device identities are exchanged inside it, and the peer is
     * stored. The pairing session is closed afterwards, whether it succeeded
     * or not.
     */
    suspend fun pair(uri: PairUri, store: Store, localName: String, config: SessionConfig = SessionConfig()): Peer {
        var opened: SecureSession? = null
        try {
            return withHandshakeTimeout(config) {
                val identity = store.identity { X25519.keyPair() }
                val connection = connect(uri.host, uri.port, store, config, 1, psk = uri.psk)
                // This is recorded as soon as the connection exists, so the finally block still
                // closes it if a later step fails or times out.
                opened = connection
                negotiate(connection, listOf(1))
                connection.startKeepAlive()
                connection.send(PairRequest(identity.publicKey, localName))
                when (val reply = connection.receive()) {
                    is Error -> throw RemoteError(reply.code)
                    is PairAccept -> {
                        if (reply.staticKey.size != KeyPair.KEY_SIZE) {
                            connection.reject(ErrorCode.PROTOCOL_ERROR)
                        }
                        val peer = store.upsertPeer(reply.staticKey, reply.name, uri.host, uri.port)
                        connection.bindTrust(store, peer)
                        connection.send(Bye)
                        peer
                    }
                    else -> {
                        // Any other frame is a protocol violation.
                        connection.reject(ErrorCode.PROTOCOL_ERROR)
                    }
                }
            }
        } finally {
            // The pairing session is one-shot. It is closed even after a successful pairing.
            opened?.close()
        }
    }

    /** A session with an already-paired peer. */
    suspend fun open(peer: Peer, store: Store, config: SessionConfig = SessionConfig()): SecureSession =
        open(peer, store, config, listOf(1))

    /**
     * [open] with an explicit `hello` version list, an optional [endpoint]
     * that replaces the peer's stored `last_host`/`last_port`, and the
     * handshake [selector]. The session is closed only if opening fails.
     */
    internal suspend fun open(
        peer: Peer,
        store: Store,
        config: SessionConfig,
        versions: List<Int>,
        endpoint: DeviceEndpoint? = null,
        selector: Int = 2,
    ): SecureSession {
        var opened: SecureSession? = null
        return try {
            withHandshakeTimeout(config) {
                // Authorization for the peer is obtained and released before dialling.
                store.authorize(peer) {}.close()
                val established = connect(
                    host = endpoint?.host ?: peer.last_host ?: throw TransportException("peer has no host"),
                    port = endpoint?.port ?: peer.last_port?.takeIf { it in 1..65535 }?.toInt()
                        ?: throw TransportException("peer has no valid port"),
                    store = store,
                    config = config,
                    selector = selector,
                    remoteStatic = peer.static_public,
                )
                // This is recorded before trust binding and negotiation, so a failure in either
                // one closes the session.
                opened = established
                established.bindTrust(store, peer)
                negotiate(established, versions)
                established.startKeepAlive()
                established
            }
        } catch (t: Throwable) {
            // The session is closed only on failure. On success the caller owns it.
            opened?.close()
            throw t
        }
    }

    /**
     * Runs the version negotiation and requires the responder to agree on a
     * version we offered.
     */
    private suspend fun negotiate(session: SecureSession, versions: List<Int>) {
        session.send(Hello(versions))
        when (val reply = session.receive()) {
            is Error -> throw RemoteError(reply.code)
            is HelloAck ->
                // A version we never offered is a protocol violation.
                if (reply.version !in versions) session.reject(ErrorCode.PROTOCOL_ERROR)
            else -> session.reject(ErrorCode.PROTOCOL_ERROR)
        }
    }

    private suspend fun connect(
        host: String,
        port: Int,
        store: Store,
        config: SessionConfig,
        selector: Int,
        psk: ByteArray? = null,
        remoteStatic: ByteArray? = null,
    ): SecureSession {
        val socket = TcpSocket.connect(host, port, config.handshakeMs)
        return try {
            // The read timeout covers the blocking handshake read below.
            socket.readTimeout = config.handshakeMs
            // Selector 1 is the PSK pairing pattern, which has no local static key. Every other
            // selector runs IK, which needs our identity and the peer's static key.
            val identity = if (selector == 1) null else store.identity { X25519.keyPair() }
            val pattern = if (selector == 1) Pattern.NNpsk0 else Pattern.IK
            val versionTag = "MINEDROP/" + (
                if (selector == 4) 2 else 1
            )
            // The prologue binds the version tag and the selector byte into the handshake, so both
            // ends must use the same selector. For example, selector 2 gives "MINEDROP/1" followed
            // by byte 0x02, and selector 4 gives "MINEDROP/2" followed by 0x04.
            val prologue = versionTag.encodeToByteArray() + selector.toByte()
            val handshake = HandshakeState(pattern, true, prologue, identity, remoteStatic, psk)
            // The selector byte is sent in the clear ahead of the handshake.
            socket.writeFully(byteArrayOf(selector.toByte()))
            socket.writeNoiseMessage(handshake.writeMessage())
            val reply = socket.readNoiseMessage(true)
            // The responder must send no handshake payload. Anything it sends aborts the
            // connection.
            if (!handshake.readMessage(reply).isEmpty()) {
                throw TransportException("handshake payload must be empty")
            }
            val (send, receive) = handshake.split()
            SecureSession(socket, send, receive, config, selector == 1,
                if (selector == 4) 2 else 1)
        } catch (t: Throwable) {
            // Until a SecureSession takes the socket, any failure must close the socket here.
            socket.close()
            throw t
        }
    }
}
