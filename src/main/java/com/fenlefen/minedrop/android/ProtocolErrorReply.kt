/*
 * Sends a protocol-error message on a secure session, then closes that session.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode

internal suspend fun SecureSession.sendProtocolError(peer: Peer) {
    try {
        send(Error(ErrorCode.PROTOCOL_ERROR))
    } finally {
        close()
    }
}
