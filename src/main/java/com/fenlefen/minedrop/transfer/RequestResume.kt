/*
 * Sends a resume request for a binding and checks the one reply: a matching reply with no
 * rejection returns normally, an error or rejection throws, and a mismatched or unexpected message
 * goes to reject.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.RemoteError
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferResumeReply
import com.fenlefen.minedrop.wire.TransferResumeRequest

suspend fun SecureSession.requestResume(binding: TransferBinding) {
    trustedIdentity()
    setConsentTimeout(10_000L)
    send(TransferResumeRequest(binding))
    when (val reply = receive()) {
        is Error ->
            if (reply.code == ErrorCode.PROTOCOL_ERROR) {
                // A PROTOCOL_ERROR reply becomes an UNSUPPORTED_CONTENT rejection instead of a
                // RemoteError.
                throw TransferResumeRejected(TransferRejection.UNSUPPORTED_CONTENT)
            } else {
                throw RemoteError(reply.code)
            }
        is TransferResumeReply ->
            if (reply.binding != binding) {
                // Bindings are compared by equality, so a reply naming another binding is refused.
                reject(ErrorCode.PROTOCOL_ERROR)
            } else {
                reply.rejection?.let { rejection -> throw TransferResumeRejected(rejection) }
            }
        else -> reject(ErrorCode.PROTOCOL_ERROR)
    }
}
