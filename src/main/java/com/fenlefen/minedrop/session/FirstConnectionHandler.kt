package com.fenlefen.minedrop.session

/** Callbacks for a first connection: [compare] confirms the pairing challenge, [onVerified] receives the verified connection. */
class FirstConnectionHandler(
    val compare: suspend (PairingChallenge) -> Boolean,
    val onVerified: suspend (VerifiedConnection) -> Unit,
)
