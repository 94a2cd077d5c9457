package com.fenlefen.minedrop.noise

/** Supported Noise patterns. */
enum class Pattern {
    /** Anonymous both ends. No peer authentication. */
    NN,

    /** Anonymous both ends with a mandatory 32-byte PSK mixed in the first message. */
    NNpsk0,

    /** Initiator knows responder static key in advance; responder learns initiator static key. */
    IK,

    /** Both peers transmit static keys during the handshake. */
    XX;

    /** Canonical protocol name for CipherSuite 25519 / ChaCha20-Poly1305 / BLAKE2b. */
    val protocolName: String
        get() = "Noise_${name}_25519_ChaChaPoly_BLAKE2b"

    /** Canonical message-pattern tokens for this pattern. */
    internal val messages: List<List<Token>>
        get() = when (this) {
            // Each inner list is one message, and the initiator sends the even-indexed ones.
            NN -> listOf(
                listOf(Token.E),
                listOf(Token.E, Token.EE),
            )
            // PSK comes before E, so the first payload is already encrypted.
            NNpsk0 -> listOf(
                listOf(Token.PSK, Token.E),
                listOf(Token.E, Token.EE),
            )
            IK -> listOf(
                listOf(Token.E, Token.ES, Token.S, Token.SS),
                listOf(Token.E, Token.EE, Token.SE),
            )
            // Three messages, with the initiator sending its static key in the last one.
            XX -> listOf(
                listOf(Token.E),
                listOf(Token.E, Token.EE, Token.S, Token.ES),
                listOf(Token.S, Token.SE),
            )
        }
}
