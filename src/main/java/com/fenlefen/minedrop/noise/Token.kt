package com.fenlefen.minedrop.noise

/** Noise pattern tokens. */
enum class Token {
    E,
    S,
    /**
     * Two-letter tokens are DH pairs: initiator's key first, responder's second.
     */
    EE,
    ES,
    SE,
    SS,
    PSK
}
