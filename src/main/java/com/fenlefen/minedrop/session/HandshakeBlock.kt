package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Hello
import com.fenlefen.minedrop.wire.HelloAck
import com.fenlefen.minedrop.wire.PairAccept
import com.fenlefen.minedrop.wire.PairRequest
import com.fenlefen.minedrop.wire.negotiate
import kotlin.jvm.internal.Ref

/**
 * Results go back through the two refs: first is set only for selector 3, accepted for all other
 * selectors.
 */
internal class HandshakeBlock(
    private val socket: TcpSocket,
    private val listener: Listener,
    private val selector: Int,
    private val first: Ref.ObjectRef<PendingFirstConnection?>,
    private val accepted: Ref.ObjectRef<Listener.Accepted?>,
) {
    suspend operator fun invoke() {
        socket.readTimeout = listener.config.handshakeMs
        // Selector 3 is answered by the first-connection exchange.
        if (selector == 3) {
            // Selector 3 is refused unless a first or a trusted connection is configured.
            if (listener.firstConnection == null && listener.trustedConnection == null) {
                throw HandshakeRejected()
            }
            first.element = FirstConnection.respond(socket, listener.store.identity { X25519.keyPair() }, listener.config)
            return
        }
        val established = listener.handshake(socket, selector)
        // Set before Hello is read, so the caller holds the session even if a later step rejects.
        accepted.element = established
        val s = established.session
        val hello = s.receive()
        // reject must not return; hello is used as Hello below.
        if (hello !is Hello) s.reject(ErrorCode.PROTOCOL_ERROR)
        // Selector 4 offers protocol version 2, every other one version 1.
        val version = negotiate(
            listOf(if (selector == 4) 2 else 1),
            hello.versions,
        ) ?: s.reject(ErrorCode.NO_COMMON_VERSION)
        s.send(HelloAck(version))
        s.startKeepAlive()
        if (established.peer != null) return // already-trusted peer: no pairing exchange

        val req = s.receive() as? PairRequest ?: s.reject(ErrorCode.PROTOCOL_ERROR)
        // X25519 public keys are exactly 32 bytes.
        if (req.staticKey.size != 32) s.reject(ErrorCode.PROTOCOL_ERROR)
        val peer = listener.store.upsertPeer(req.staticKey, req.name)
        s.bindTrust(listener.store, peer)
        val ours = listener.store.identity { X25519.keyPair() }
        s.send(PairAccept(ours.publicKey, established.pairingName!!))
        listener.onPaired(peer)
        // Pairing ends only with Bye; any other message is rejected.
        when (s.receive()) {
            Bye -> Unit
            else -> s.reject(ErrorCode.PROTOCOL_ERROR)
        }
    }
}
