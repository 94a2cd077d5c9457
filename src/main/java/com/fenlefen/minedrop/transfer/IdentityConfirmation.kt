package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.PairingChallenge
import kotlinx.coroutines.CompletableDeferred

/** Identity-change decision request handed to the host. */
public class IdentityConfirmation(
    /** Prompt id. */
    public val id: String,
    /** Pairing challenge for the identity change. */
    public val challenge: PairingChallenge,
    /** Host-facing display name for the changing peer. */
    public val deviceName: String,
) {
    /**
     * CompletableDeferred completes only once, so only the first answer to this prompt counts.
     */
    internal val decision = CompletableDeferred<Boolean>()
}
