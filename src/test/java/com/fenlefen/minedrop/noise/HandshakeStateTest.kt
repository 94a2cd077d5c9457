/*
 * Runs Noise handshakes between two HandshakeState objects in memory. It checks four things: every
 * pattern completes and splits into matching transport ciphers, tampering kills a handshake for
 * good, mismatched keys, PSKs or prologues are caught, and size and nonce limits throw. `run`
 * alternates writer and reader, starting with the initiator. `assertTransport` compares the
 * handshake hashes and then round-trips a message in each direction.
 */
package com.fenlefen.minedrop.noise

import com.fenlefen.minedrop.crypto.X25519
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class HandshakeStateTest {
    /**
     * Both sides must mix the same prologue into their transcript, or the handshake fails, as the
     * prologue case shows.
     */
    private val prologue = "MINEDROP/2".encodeToByteArray()

    /** Runs the pattern's messages in turn, each carrying a payload, until both sides complete. */
    private fun run(initiator: HandshakeState, responder: HandshakeState) {
        var index = 0
        // Loops until both sides report complete, so NN takes two messages and XX takes three
        // without a count per pattern.
        while (!initiator.isComplete || !responder.isComplete) {
            // Even indexes are written by the initiator and odd ones by the responder.
            val (writer, reader) = if (index % 2 == 0) initiator to responder else responder to initiator
            val payload = "message $index".encodeToByteArray()
            assertArrayEquals(payload, reader.readMessage(writer.writeMessage(payload)))
            index++
        }
    }

    private fun assertTransport(initiator: HandshakeState, responder: HandshakeState) {
        assertArrayEquals(initiator.handshakeHash, responder.handshakeHash)
        // The initiator's split gives (send, receive) and the responder's gives (receive, send).
        // The initiator's send cipher therefore pairs with the responder's receive cipher.
        val (iSend, iReceive) = initiator.split()
        val (rReceive, rSend) = responder.split()
        val hello = "hello".encodeToByteArray()
        assertArrayEquals(hello, rReceive.decryptWithAd(ByteArray(0), iSend.encryptWithAd(ByteArray(0), hello)))
        assertArrayEquals(hello, iReceive.decryptWithAd(ByteArray(0), rSend.encryptWithAd(ByteArray(0), hello)))
        // Splitting a second time is refused.
        assertThrows(NoiseException::class.java) { initiator.split() }
    }

    @Test
    fun everyPatternCompletesAndSplitsToMatchingCiphers() {
        val nnI = HandshakeState(Pattern.NN, true, prologue)
        val nnR = HandshakeState(Pattern.NN, false, prologue)
        run(nnI, nnR)
        assertTransport(nnI, nnR)

        val psk = ByteArray(32) { it.toByte() }
        val pskI = HandshakeState(Pattern.NNpsk0, true, prologue, psk = psk)
        val pskR = HandshakeState(Pattern.NNpsk0, false, prologue, psk = psk)
        run(pskI, pskR)
        assertTransport(pskI, pskR)

        val alice = X25519.keyPair()
        val bob = X25519.keyPair()
        // In IK the initiator must know the responder's static key in advance. The responder
        // learns the initiator's key from the first message.
        val ikI = HandshakeState(Pattern.IK, true, prologue, staticKeyPair = alice, remoteStaticKey = bob.publicKey)
        val ikR = HandshakeState(Pattern.IK, false, prologue, staticKeyPair = bob)
        run(ikI, ikR)
        assertArrayEquals(alice.publicKey, ikR.remoteStaticKey)
        assertTransport(ikI, ikR)

        val xxI = HandshakeState(Pattern.XX, true, prologue, staticKeyPair = alice)
        val xxR = HandshakeState(Pattern.XX, false, prologue, staticKeyPair = bob)
        run(xxI, xxR)
        assertArrayEquals(bob.publicKey, xxI.remoteStaticKey)
        assertArrayEquals(alice.publicKey, xxR.remoteStaticKey)
        assertTransport(xxI, xxR)
    }

    @Test
    fun tamperedMessageFailsTheHandshakeForGood() {
        val initiator = HandshakeState(Pattern.XX, true, prologue, staticKeyPair = X25519.keyPair())
        val responder = HandshakeState(Pattern.XX, false, prologue, staticKeyPair = X25519.keyPair())
        responder.readMessage(initiator.writeMessage())
        val second = responder.writeMessage("payload".encodeToByteArray())
        // XX's second message starts with the responder's 32-byte ephemeral key. Byte 40 therefore
        // lies in the encrypted part, and its authentication fails.
        second[40] = (second[40].toInt() xor 1).toByte()
        assertThrows(NoiseException::class.java) { initiator.readMessage(second) }
        assertFalse(initiator.isComplete)
        // After the failure, the state refuses to write as well, so the handshake cannot be
        // continued.
        assertThrows(NoiseException::class.java) { initiator.writeMessage() }
    }

    @Test
    fun wrongKeysAreRejected() {
        // IK dialled with a key that is not the responder's
        val bob = X25519.keyPair()
        val ikI = HandshakeState(Pattern.IK, true, prologue, staticKeyPair = X25519.keyPair(), remoteStaticKey = X25519.keyPair().publicKey)
        val ikR = HandshakeState(Pattern.IK, false, prologue, staticKeyPair = bob)
        // The responder cannot decrypt a message built against a different static key.
        assertThrows(NoiseException::class.java) { ikR.readMessage(ikI.writeMessage()) }

        // NNpsk0 with different pre-shared keys
        val pskI = HandshakeState(Pattern.NNpsk0, true, prologue, psk = ByteArray(32) { 1 })
        val pskR = HandshakeState(Pattern.NNpsk0, false, prologue, psk = ByteArray(32) { 2 })
        assertThrows(NoiseException::class.java) { pskR.readMessage(pskI.writeMessage()) }

        // different prologues bind different transcripts
        val nnI = HandshakeState(Pattern.NN, true, "MINEDROP/13".encodeToByteArray())
        val nnR = HandshakeState(Pattern.NN, false, "MINEDROP/14".encodeToByteArray())
        // NN's first message has no key to encrypt under yet, so it is accepted. The prologue
        // mismatch only shows once the reply is decrypted.
        nnR.readMessage(nnI.writeMessage())
        val reply = nnR.writeMessage("x".encodeToByteArray())
        assertThrows(NoiseException::class.java) { nnI.readMessage(reply) }

        // a PSK is refused by a pattern that takes none, and wrong sizes throw
        assertThrows(NoiseException::class.java) { HandshakeState(Pattern.NN, true, psk = ByteArray(32)) }
        // A 16-byte PSK is refused, while 32 bytes are accepted above.
        assertThrows(NoiseException::class.java) { HandshakeState(Pattern.NNpsk0, true, psk = ByteArray(16)) }
    }

    @Test
    fun oversizedMessagesAreRefused() {
        val initiator = HandshakeState(Pattern.NN, true)
        // A payload as large as the whole message limit cannot fit once the handshake adds its own
        // bytes.
        assertThrows(MessageTooLarge::class.java) { initiator.writeMessage(ByteArray(CipherState.MAX_MESSAGE_SIZE)) }
        val cipher = CipherState(ByteArray(32))
        // A plaintext of exactly MAX_PLAINTEXT_SIZE is accepted, and one byte more is refused.
        cipher.encryptWithAd(ByteArray(0), ByteArray(CipherState.MAX_PLAINTEXT_SIZE))
        assertThrows(MessageTooLarge::class.java) { cipher.encryptWithAd(ByteArray(0), ByteArray(CipherState.MAX_PLAINTEXT_SIZE + 1)) }
        // The top nonce value is never used for encryption, so setting it makes the next encrypt
        // throw NonceExhausted.
        cipher.n = ULong.MAX_VALUE
        assertThrows(NonceExhausted::class.java) { cipher.encryptWithAd(ByteArray(0), ByteArray(1)) }
    }
}
