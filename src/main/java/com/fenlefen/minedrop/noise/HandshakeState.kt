/*
 * Runs one side of a two-party Noise handshake for NN, NNpsk0, IK or XX by working through the
 * pattern's token lists one message at a time. Callers alternate writeMessage and readMessage: the
 * initiator writes first and the responder reads first. Each call consumes the next token list,
 * mixing ephemeral keys, static keys and DH results into the shared SymmetricState, and protects
 * the payload with it. A NoiseException raised while handling a message marks the handshake
 * failed, and later calls are then refused. After the last message, split may be called once to
 * get the transport CipherStates, and the handshake hash becomes readable.
 */
package com.fenlefen.minedrop.noise

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.crypto.ChaChaPoly
import com.fenlefen.minedrop.crypto.X25519

/**
 * The primary constructor takes the ephemeral key generator as a parameter, and the secondary
 * constructor fills it with X25519::keyPair.
 */
internal class HandshakeState(
    private val pattern: Pattern,
    private val initiator: Boolean,
    prologue: ByteArray,
    staticKeyPair: KeyPair?,
    remoteStaticKey: ByteArray?,
    psk: ByteArray?,
    private val generateEphemeral: () -> KeyPair,
) {
    private val symmetric = SymmetricState(pattern.protocolName)
    /**
     * Static and PSK inputs are copied, so the caller's arrays can change without affecting the
     * handshake.
     */
    private val staticPair = staticKeyPair?.let {
        KeyPair(
            publicKey = it.publicKey.copyOf(),
            privateKey = it.privateKey.copyOf(),
        )
    }
    private val psk = psk?.copyOf()
    private var remoteStatic = remoteStaticKey?.copyOf()
    private var ephemeral: KeyPair? = null
    private var remoteEphemeral: ByteArray? = null
    /**
     * Index of the next message to write or read; it equals the pattern's message count once the
     * handshake is complete.
     */
    private var messageIndex = 0
    private var failed = false
    private var splitTaken = false

    init {
        // Inputs are checked before anything is hashed. NNpsk0 requires exactly a 32-byte PSK, and
        // every other pattern rejects a PSK.
        if (pattern == Pattern.NNpsk0) {
            require(psk != null && psk.size == 32) { throw NoiseException("NNpsk0 requires a 32-byte PSK") }
        } else {
            require(psk == null) { throw NoiseException("pattern does not accept a PSK") }
        }
        when (pattern) {
            Pattern.IK -> {
                require(staticPair != null) { throw NoiseException("IK requires a local static key pair") }
                if (initiator) require(remoteStatic?.size == KeyPair.KEY_SIZE) { throw NoiseException("IK initiator requires a remote static key") }
                else require(remoteStatic == null) { throw NoiseException("IK responder learns the remote static key") }
            }
            Pattern.XX -> {
                require(staticPair != null) { throw NoiseException("XX requires a local static key pair") }
                require(remoteStatic == null) { throw NoiseException("XX learns the remote static key") }
            }
            Pattern.NN, Pattern.NNpsk0 -> require(staticPair == null && remoteStatic == null) {
                throw NoiseException("pattern does not use static keys")
            }
        }
        symmetric.mixHash(prologue)
        // In IK the responder's static public key is hashed after the prologue, so both sides must
        // use the same key. The initiator uses the key it was given, and the responder uses its
        // own.
        if (pattern == Pattern.IK) {
            val responderStatic = if (initiator) remoteStatic!! else staticPair!!.publicKey
            symmetric.mixHash(responderStatic)
        }
    }

    constructor(
        pattern: Pattern,
        initiator: Boolean,
        prologue: ByteArray = ByteArray(0),
        staticKeyPair: KeyPair? = null,
        remoteStaticKey: ByteArray? = null,
        psk: ByteArray? = null,
    ) : this(pattern, initiator, prologue, staticKeyPair, remoteStaticKey, psk, X25519::keyPair)

    val isComplete: Boolean
        get() = !failed && messageIndex == pattern.messages.size

    val remoteStaticKey: ByteArray?
        get() {
            if (failed) throw NoiseException("handshake has failed")
            return remoteStatic?.copyOf()
        }

    val handshakeHash: ByteArray
        get() {
            if (!isComplete) throw NoiseException("handshake is not complete")
            return symmetric.handshakeHash
        }

    fun writeMessage(payload: ByteArray = ByteArray(0)): ByteArray {
        ensureTurn(writing = true)
        val tokens = pattern.messages[messageIndex]
        // The whole size is computed before any state changes and checked against the limit.
        // Example: the first NN message with a 10-byte payload and no key yet is KEY_SIZE + 10
        // bytes, with no tag.
        val messageSize = payload.size.toLong() + messageOverhead(tokens)
        require(messageSize <= CipherState.MAX_MESSAGE_SIZE) { throw MessageTooLarge(messageSize) }
        return try {
            val message = ByteArray(messageSize.toInt())
            var position = 0
            tokens.forEach { token ->
                val field = when (token) {
                    Token.E -> {
                        // A fresh pair is made for each E token and kept for the DH tokens of this
                        // and later messages.
                        val pair = generateEphemeral()
                        ephemeral = pair
                        pair.publicKey.copyOf().also { mixEphemeral(it) }
                    }
                    // messageOverhead counts a tag for S only once a key exists, and this output
                    // has to match that size to fit the buffer.
                    Token.S -> symmetric.encryptAndHash(staticPair!!.publicKey)
                    else -> {
                        mixToken(token)
                        ByteArray(0)
                    }
                }
                field.copyInto(message, position)
                position += field.size
            }
            // The payload always comes after every token field and fills the rest of the buffer.
            symmetric.encryptAndHash(payload).copyInto(message, position)
            messageIndex++
            message
        } catch (error: NoiseException) {
            // Marking failure makes ensureTurn refuse every later message, so the handshake cannot
            // continue from a partly mixed state.
            failed = true
            throw error
        }
    }

    fun readMessage(message: ByteArray): ByteArray {
        ensureTurn(writing = false)
        require(message.size <= CipherState.MAX_MESSAGE_SIZE) { throw MessageTooLarge(message.size.toLong()) }
        var position = 0
        return try {
            pattern.messages[messageIndex].forEach { token ->
                when (token) {
                    Token.E, Token.S -> {
                        // An S field carries a tag only if a key is already set; an E field is
                        // always KEY_SIZE bytes in clear.
                        val length = KeyPair.KEY_SIZE + if (token == Token.S && symmetric.hasKey) ChaChaPoly.TAG_SIZE else 0
                        // A message too short for the next key field is rejected, so nothing is
                        // read past its end.
                        if (message.size - position < length) throw NoiseException("truncated handshake key")
                        val field = message.copyOfRange(position, position + length)
                        position += length
                        if (token == Token.E) {
                            remoteEphemeral = field
                            mixEphemeral(field)
                        } else {
                            remoteStatic = symmetric.decryptAndHash(field)
                        }
                    }
                    else -> mixToken(token)
                }
            }
            // All remaining bytes, possibly none, form the payload passed to decryptAndHash.
            val payload = symmetric.decryptAndHash(message.copyOfRange(position, message.size))
            messageIndex++
            payload
        } catch (error: NoiseException) {
            failed = true
            throw error
        }
    }

    fun split(): Pair<CipherState, CipherState> {
        // Allowed once, after completion; an earlier or repeated call throws.
        if (!isComplete || splitTaken) throw NoiseException("handshake cannot be split")
        splitTaken = true
        return symmetric.split()
    }

    private fun ensureTurn(writing: Boolean) {
        if (failed || isComplete) throw NoiseException("handshake is no longer active")
        // The initiator writes on even indices and reads on odd ones, and the responder does the
        // opposite. Example: at index 1 the initiator may only read.
        if (writing != (initiator == (messageIndex % 2 == 0))) throw NoiseException("unexpected handshake direction")
    }

    private fun mixEphemeral(key: ByteArray) {
        symmetric.mixHash(key)
        // In NNpsk0 each ephemeral key is also mixed into the key chain, after the leading PSK
        // token has already set a key.
        if (pattern == Pattern.NNpsk0) symmetric.mixKey(key)
    }

    private fun mixToken(token: Token) {
        val shared = when (token) {
            Token.EE -> X25519.dh(ephemeral!!.privateKey, remoteEphemeral!!)
            // ES always pairs the initiator's ephemeral key with the responder's static key. Each
            // side uses its own private half and the peer's public half, so both derive the same
            // secret.
            Token.ES -> if (initiator) X25519.dh(ephemeral!!.privateKey, remoteStatic!!) else X25519.dh(staticPair!!.privateKey, remoteEphemeral!!)
            // SE mirrors ES: it pairs the initiator's static key with the responder's ephemeral
            // key.
            Token.SE -> if (initiator) X25519.dh(staticPair!!.privateKey, remoteEphemeral!!) else X25519.dh(ephemeral!!.privateKey, remoteStatic!!)
            Token.SS -> X25519.dh(staticPair!!.privateKey, remoteStatic!!)
            // PSK returns early and goes through mixKeyAndHash instead of the DH path.
            Token.PSK -> return symmetric.mixKeyAndHash(psk!!)
            else -> throw NoiseException("unexpected DH token")
        }
        symmetric.mixKey(shared)
    }

    /**
     * Predicts the field sizes without changing state. Any DH or PSK token, and in NNpsk0 any E
     * token, means a key exists from then on, so a later S and the payload each gain a tag.
     * Example: XX message 2 (E, EE, S, ES) is two KEY_SIZE fields plus two tags.
     */
    private fun messageOverhead(tokens: List<Token>): Int {
        var encrypted = symmetric.hasKey
        var bytes = 0
        tokens.forEach { token ->
            when (token) {
                Token.E -> {
                    bytes += KeyPair.KEY_SIZE
                    if (pattern == Pattern.NNpsk0) encrypted = true
                }
                Token.S -> bytes += KeyPair.KEY_SIZE + if (encrypted) ChaChaPoly.TAG_SIZE else 0
                else -> encrypted = true
            }
        }
        if (encrypted) bytes += ChaChaPoly.TAG_SIZE
        return bytes
    }
}
