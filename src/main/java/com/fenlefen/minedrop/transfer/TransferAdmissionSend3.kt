package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.TransferAccepted
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import com.fenlefen.minedrop.wire.TransferRejected
import com.fenlefen.minedrop.wire.TransferRequest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/** Sends the transfer request over the session and waits for the peer's consent. */
internal suspend fun CoroutineScope.awaitConsent(session: SecureSession, reserved: Ref.BooleanRef, admission: TransferAdmission, token: Any, snapshot: TransferManifest, onAccepted: suspend (ApprovedTransfer) -> Unit): TransferConsent {
    val remote = session.trustedIdentity()
    // The admission slot is claimed only once; a caller passing an already set flag skips the
    // claim. A failed claim returns BUSY and leaves the flag unset.
    if (!reserved.element) {
        if (!admission.active.compareAndSet(null, token)) return TransferConsent.Rejected(TransferRejection.BUSY)
    }
    reserved.element = true
    // Built from the same snapshot that is sent, so replies are matched to this request.
    val binding = TransferBinding.of(snapshot)
    session.setConsentTimeout(admission.confirmationMs)
    session.send(TransferRequest(snapshot))
    // The reply is read in a child coroutine so the wait below can be bounded.
    val decisionReceiver = async { session.transferReply() }
    // Waits 5,000 ms longer than the peer's consent timeout, e.g. 30,000 ms becomes 35,000 ms.
    val decision = withTimeoutOrNull(admission.confirmationMs + 5_000) { decisionReceiver.await().response }
        ?: return TransferConsent.Rejected(TransferRejection.TIMED_OUT)
    return when (decision) {
        is TransferAccepted -> {
            if (decision.binding != binding) session.reject(ErrorCode.PROTOCOL_ERROR)
            TransferConsent.Accepted
        }
        is TransferRejected -> {
            if (decision.binding != binding) session.reject(ErrorCode.PROTOCOL_ERROR)
            TransferConsent.Rejected(decision.reason)
        }
        is TransferCancel -> if (decision.binding == binding) throw TransferCancelled() else session.reject(ErrorCode.PROTOCOL_ERROR)
        else -> session.reject(ErrorCode.PROTOCOL_ERROR)
    }.also { consent ->
        if (consent == TransferConsent.Accepted) {
            session.setConsentTimeout(null)
            // The check compares by reference and holds only while this call's token still owns
            // the slot.
            onAccepted(ApprovedTransfer(remote, TransferDirection.SEND, snapshot, null, session, { admission.active.get() === token }))
        }
    }
}
