/*
 * Runs both sides of the first-connection Noise XX handshake over a TCP socket and yields a
 * connection that still needs user confirmation. The initiator dials, sends the selector byte and
 * writes the first and third messages. The responder checks that byte, then runs respond. Both
 * sides build a PairingChallenge from the handshake hash and the peer's static key, pick send and
 * receive ciphers by role, and hand the result to verify with the compare callback. Any throwable
 * closes the socket before it is rethrown.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.noise.HandshakeState
import com.fenlefen.minedrop.noise.Pattern

/** Encodes the first 80 bits of the handshake hash as 16 base32 characters in groups of four. */
fun verificationCode(handshakeHash: ByteArray): String {
    // The size check keeps the fixed indexes 0 to 9 below in range.
    require(handshakeHash.size == Blake2b.HASH_SIZE) { "expected BLAKE2b handshake hash" }
    val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    var buffer = 0
    var bits = 0
    val symbols = StringBuilder()
    // Ten bytes give 80 bits, which split into exactly 16 five-bit symbols, so no bits remain
    // after the loop. For example, a first byte of 0xFF gives index 31, 'Z', and leaves 3 bits
    // held. Only the low 12 bits of buffer are ever read, so high bits shifted out do not matter.
    for (index in 0 until 10) {
        buffer = (buffer shl 8) or (handshakeHash[index].toInt() and 0xFF)
        bits += 8
        while (bits >= 5) {
            bits -= 5
            symbols.append(alphabet[(buffer ushr bits) and 31])
        }
    }
    // The 16 symbols become four groups of four joined by hyphens, for example
    // "ABCD-EFGH-JKMN-PQRS".
    return symbols.toString().chunked(4).joinToString("-")
}

/** First connection to a device using MineDrop's Noise XX profile. */
object FirstConnection {
    /** Selector byte sent ahead of the first-connection handshake. */
    internal const val SELECTOR: Int = 3
    /** Maximum time allowed for the users to confirm the verification code. */
    const val CONFIRMATION_MS: Long = 60_000
    /**
     * Both roles pass this same prologue into HandshakeState, so a peer using a different label or
     * selector cannot complete the handshake.
     */
    internal val prologue: ByteArray = "MINEDROP/2".encodeToByteArray() + SELECTOR.toByte()

    /** Dial an endpoint and run the initiator handshake; the connection is returned once [compare] confirms the code. */
    suspend fun connect(
        endpoint: DeviceEndpoint,
        identity: KeyPair,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig = SessionConfig(),
    ): VerifiedConnection = connect(endpoint, identity, compare, config, CONFIRMATION_MS)

    internal suspend fun connect(
        endpoint: DeviceEndpoint,
        identity: KeyPair,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig,
        confirmationMs: Long,
    ): VerifiedConnection {
        // The socket is opened outside the try, so a failed dial has no socket to close.
        val socket = TcpSocket.connect(endpoint.host, endpoint.port, config.handshakeMs)
        return try {
            withHandshakeTimeout(config) {
                socket.readTimeout = config.handshakeMs
                val handshake = HandshakeState(Pattern.XX, initiator = true, prologue = prologue, staticKeyPair = identity)
                // The selector goes out as one raw byte ahead of any Noise framing, and accept
                // reads exactly one byte to check it.
                socket.writeFully(byteArrayOf(SELECTOR.toByte()))
                socket.writeNoiseMessage(handshake.writeMessage())
                handshake.readMessage(socket.readNoiseMessage(true)).requireEmpty()
                socket.writeNoiseMessage(handshake.writeMessage())
                // XX ends with the initiator's third message, so the initiator builds the pending
                // connection without waiting for a reply.
                handshake.pending(socket, initiator = true, config = config)
            }.verify(compare, confirmationMs)
        } catch (t: Throwable) {
            socket.close()
            throw t
        }
    }

    /**
     * Run the responder side of a first connection on an already-open socket.
     */
    suspend fun accept(
        socket: TcpSocket,
        identity: KeyPair,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig = SessionConfig(),
    ): VerifiedConnection = accept(socket, identity, compare, config, CONFIRMATION_MS)

    internal suspend fun accept(
        socket: TcpSocket,
        identity: KeyPair,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig,
        confirmationMs: Long,
    ): VerifiedConnection {
        return try {
            withHandshakeTimeout(config) {
                socket.readTimeout = config.handshakeMs
                val selector = ByteArray(1)
                socket.readFully(selector)
                // This throw happens inside the try, so the socket is closed before the rejection
                // propagates.
                if (selector[0] != SELECTOR.toByte()) throw HandshakeRejected()
                socket.respond(identity, config)
            }.verify(compare, confirmationMs)
        } catch (t: Throwable) {
            socket.close()
            throw t
        }
    }

    internal suspend fun TcpSocket.respond(identity: KeyPair, config: SessionConfig): PendingFirstConnection {
        val handshake = HandshakeState(Pattern.XX, initiator = false, prologue = prologue, staticKeyPair = identity)
        handshake.readMessage(readNoiseMessage()).requireEmpty()
        writeNoiseMessage(handshake.writeMessage())
        // The third message carries the initiator's static key, which pending then reads as
        // remoteStaticKey.
        handshake.readMessage(readNoiseMessage()).requireEmpty()
        return handshake.pending(this, initiator = false, config = config)
    }

    private fun HandshakeState.pending(socket: TcpSocket, initiator: Boolean, config: SessionConfig): PendingFirstConnection {
        val challenge = PairingChallenge(verificationCode(handshakeHash), DeviceIdentity(checkNotNull(remoteStaticKey)))
        // The first split cipher carries initiator-to-responder traffic, so each role swaps which
        // cipher it sends with.
        val (initiatorCipher, responderCipher) = split()
        val send = if (initiator) initiatorCipher else responderCipher
        val receive = if (initiator) responderCipher else initiatorCipher
        return PendingFirstConnection(socket, send, receive, challenge, config)
    }

    private fun ByteArray.requireEmpty() {
        // Every first-connection handshake message must have an empty payload.
        if (isNotEmpty()) throw TransportException("first connection handshake payload must be empty")
    }
}
