package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import kotlinx.coroutines.CompletableDeferred

/** Incoming transfer awaiting the host's decision. */
public class IncomingTransfer(
    /** Sender's device identity. */
    public val sender: DeviceIdentity,
    /** Host-facing sender display name. */
    public val senderName: String,
    manifest: TransferManifest,
    /** Local platform-owned destination. */
    public val destination: String,
) {
    private val snapshot = manifest.snapshot()

    /** Offered manifest; each read returns a fresh snapshot. */
    public val manifest: TransferManifest get() = snapshot.snapshot()
    /**
     * Only the first of accept, reject or decline takes effect; each returns true only if it
     * completed the decision.
     */
    internal val decision = CompletableDeferred<TransferConsent>()

    /** Accepts the offered bytes. */
    public fun accept(): Boolean = decision.complete(TransferConsent.Accepted)

    /** Rejects the offer. */
    public fun reject(): Boolean = decline(TransferRejection.DECLINED)
    /**
     * Lets internal code reject with a specific reason under the same first-call-wins rule.
     */
    internal fun decline(reason: TransferRejection): Boolean =
        decision.complete(TransferConsent.Rejected(reason))
}
