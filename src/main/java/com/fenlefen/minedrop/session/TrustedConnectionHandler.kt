package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceIdentity

/**
 * Callbacks for handling trusted connections: a display name for a device,
 * the pairing challenge check, and what to do with an established session.
 */
class TrustedConnectionHandler(
    /** The display name to show for a device identity. */
    val deviceName: (DeviceIdentity) -> String,

    /** Checks a pairing challenge; true if it is accepted. */
    val compare: suspend (PairingChallenge) -> Boolean,

    val onSession: suspend (TrustedConnection) -> Unit
)
