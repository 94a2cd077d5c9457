package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.store.Peer

/**
 * A trusted connection: an encrypted [session] together with the [peer] it
 * belongs to.
 */
class TrustedConnection(val session: SecureSession, val peer: Peer)
