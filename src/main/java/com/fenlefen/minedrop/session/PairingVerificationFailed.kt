package com.fenlefen.minedrop.session

/**
 * Pairing verification ended without success; [reason] says why.
 */
public class PairingVerificationFailed(public val reason: PairingVerificationFailure) : TransportException("pairing verification failed: $reason")
