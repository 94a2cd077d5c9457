/*
 * Checks the crypto primitives behind the Noise layer against fixed reference outputs, then checks
 * that each rejects bad input by throwing NoiseException. Blake2b is tested both one-shot and
 * streaming, HKDF for its output count and input sizes, ChaChaPoly for nonce layout and tampering,
 * and X25519 for agreement and key sizes.
 */
package com.fenlefen.minedrop.crypto

import com.fenlefen.minedrop.noise.NoiseException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CryptoTest {
    /**
     * Parses the hex of a reference vector into bytes.
     */
    private fun hex(text: String) = text.hexToByteArray()

    @Test
    fun blake2bMatchesRfc7693AndStreamsTheSameDigest() {
        // RFC 7693 appendix A: BLAKE2b-512("abc")
        assertEquals(
            "ba80a53f981c4d0d6a2797b69f12f6e94c212f14685ac4b74b12bb6fdbffa2d17d87c5392aab792dc252d5de4533cc9518d38aa8dbf1925ab92386edd4009923",
            Blake2b.hash512("abc".encodeToByteArray()).toHexString(),
        )
        // A 256-bit digest of empty input must still come out as the fixed reference value.
        assertEquals(
            "0e5751c026e543b2e8ab2eb06099daa1d1e5df47778f7787faab45cdf12fe3a8",
            Blake2b.hash256(ByteArray(0)).toHexString(),
        )
        // The 200,000 bytes are fed in two pieces split at 1000, with an empty update between
        // them. The streamed digest must not depend on chunk boundaries or empty updates.
        val data = ByteArray(200_000) { (it * 7).toByte() }
        val stream = Blake2b256Stream()
        stream.update(data.copyOfRange(0, 1000))
        stream.update(ByteArray(0))
        stream.update(data.copyOfRange(1000, data.size))
        assertArrayEquals(Blake2b.hash256(data), stream.finish())
        // After `finish`, the stream refuses any further update.
        assertThrows(NoiseException::class.java) { stream.update(data) }
    }

    @Test
    fun hkdfDerivesNoiseOutputsAndRejectsWrongSizes() {
        // Noise HKDF over HMAC-BLAKE2b, reference values from Python's hmac + hashlib.blake2b
        val outputs = Blake2b.hkdf(ByteArray(64) { it.toByte() }, ByteArray(32) { it.toByte() }, 2)
        assertEquals(
            "b257cf2863e7aa7f84d41d31e58df6dfb1e0a6cf3172192cc35eba2625a21975db4475b2ef89316383acac6b2ac7cf03f7583e0ff20a64fb208fa5b1199f835f",
            outputs[0].toHexString(),
        )
        assertEquals(
            "4f4d712feaff914e80db4d0d400a46056854134b5001018c4f1fe19bb477053c5a9b92f8c937b1328c0ae7e51895b8d68068bc84d59436cc3b75de5a2d6d0630",
            outputs[1].toHexString(),
        )
        // Empty input key material is accepted, and so are three outputs.
        assertEquals(3, Blake2b.hkdf(ByteArray(64), ByteArray(0), 3).size)
        // A 32-byte chaining key is refused, so this HKDF takes only the 64-byte form.
        assertThrows(NoiseException::class.java) { Blake2b.hkdf(ByteArray(32), ByteArray(32), 2) }
        // A 16-byte input is refused, while the 0-byte and 32-byte inputs above are accepted.
        assertThrows(NoiseException::class.java) { Blake2b.hkdf(ByteArray(64), ByteArray(16), 2) }
        // Four outputs are refused. Only the two-output and three-output cases are shown working.
        assertThrows(NoiseException::class.java) { Blake2b.hkdf(ByteArray(64), ByteArray(0), 4) }
    }

    @Test
    fun chaChaPolyMatchesRfc8439AndRejectsTampering() {
        // RFC 8439 section 2.8.2 (its nonce is not of the Noise form, so through the platform call)
        val key = ByteArray(32) { (0x80 + it).toByte() }
        val aad = hex("50515253c0c1c2c3c4c5c6c7")
        val plaintext = "Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, sunscreen would be it.".encodeToByteArray()
        Sodium.ensureInit()
        val sealed = SodiumPlatform.encrypt(key, hex("070000004041424344454647"), aad, plaintext)
        // Only the last 16 bytes, the tag, are compared.
        assertEquals("1ae10b594f09e26a7e902ecbd0600691", sealed.copyOfRange(sealed.size - 16, sealed.size).toHexString())

        // Noise nonce: four zero bytes, then the counter little-endian (reference from Python's cryptography)
        val noise = ChaChaPoly.encrypt(key, 7uL, aad, "MineDrop".encodeToByteArray())
        assertEquals("bd8911868e3006d525ca879f3ed5c6e8741323876ab5efdf", noise.toHexString())
        assertArrayEquals("MineDrop".encodeToByteArray(), ChaChaPoly.decrypt(key, 7uL, aad, noise))
        // A different counter changes the nonce, so the tag no longer verifies.
        assertThrows(NoiseException::class.java) { ChaChaPoly.decrypt(key, 8uL, aad, noise) }
        // Flips the low bit of the first ciphertext byte, so the tag check must fail.
        noise[0] = (noise[0].toInt() xor 1).toByte()
        assertThrows(NoiseException::class.java) { ChaChaPoly.decrypt(key, 7uL, aad, noise) }
        // Fifteen bytes are too short to hold a 16-byte tag.
        assertThrows(NoiseException::class.java) { ChaChaPoly.decrypt(key, 7uL, aad, ByteArray(15)) }
        // A 16-byte key is refused, since the cipher takes 32-byte keys.
        assertThrows(NoiseException::class.java) { ChaChaPoly.encrypt(ByteArray(16), 0uL, aad, plaintext) }
    }

    @Test
    fun x25519MatchesRfc7748AndRejectsLowOrderKeys() {
        // RFC 7748 section 6.1
        val alice = X25519.keyPair(hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"))
        val bob = X25519.keyPair(hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb"))
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", alice.publicKey.toHexString())
        assertEquals("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f", bob.publicKey.toHexString())
        val shared = "4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"
        // Both directions of the exchange must yield the same shared secret.
        assertEquals(shared, X25519.dh(alice.privateKey, bob.publicKey).toHexString())
        assertEquals(shared, X25519.dh(bob.privateKey, alice.publicKey).toHexString())
        assertThrows(NoiseException::class.java) { X25519.dh(alice.privateKey, ByteArray(32)) }
        // A 31-byte public key is refused, and so is a 33-byte private key below.
        assertThrows(NoiseException::class.java) { X25519.dh(alice.privateKey, ByteArray(31)) }
        assertThrows(NoiseException::class.java) { X25519.keyPair(ByteArray(33)) }
    }
}
