package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.TransferAccepted
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferRejected
import com.fenlefen.minedrop.wire.TransferRequest
import com.fenlefen.minedrop.wire.TransferResumeReply
import com.fenlefen.minedrop.wire.TransferResumeRequest

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun CoroutineScope.admitReceive(
    session: SecureSession,
    connection: TrustedConnection,
    onResume: (suspend (DeviceIdentity, TransferBinding) -> TransferRejection?)?,
    admission: TransferAdmission,
    token: Any,
    reserved: Ref.BooleanRef,
    onRequest: suspend (IncomingTransfer) -> Unit,
    prompt: Ref.ObjectRef<IncomingTransfer?>,
    onAccepted: suspend (ApprovedTransfer) -> Unit,
): TransferConsent {
    val remote = session.trustedIdentity()
    // The session's trusted identity must be the same key the connection was opened with, or the
    // request is refused before anything is read.
    if (remote != DeviceIdentity(connection.peer.static_public)) {
        throw TransportException("sender identity does not match session")
    }
    val first = session.receive()
    if (first == Bye) return TransferConsent.Accepted
    if (first is TransferResumeRequest) {
        val resumeRejection =
            if (onResume == null) TransferRejection.UNSUPPORTED_CONTENT else onResume(remote, first.binding)
        session.send(TransferResumeReply(first.binding, resumeRejection))
        return if (resumeRejection == null) TransferConsent.Accepted else TransferConsent.Rejected(resumeRejection)
    }
    val request = first as? TransferRequest ?: session.reject(ErrorCode.PROTOCOL_ERROR)
    val manifest = request.toManifest()
    val binding = TransferBinding.of(manifest)
    val requestRejection: TransferRejection? = admission.resumePolicy?.rejection(remote, manifest)
    val blocked: TransferRejection? =
        when {
            // The busy check comes last, so the active slot is claimed only by a request that
            // passed every other check and no rejected request keeps it.
            !admission.enabled.get() -> TransferRejection.RECEIVING_DISABLED
            manifest.entries.any { it.kind !in admission.supported } -> TransferRejection.UNSUPPORTED_CONTENT
            requestRejection != null -> requestRejection
            !admission.active.compareAndSet(null, token) -> TransferRejection.BUSY
            else -> null
        }
    if (blocked != null) {
        session.send(TransferRejected(binding, blocked))
        return TransferConsent.Rejected(blocked)
    }
    // Tells the caller that this call now holds the active slot.
    reserved.element = true
    val destination = admission.resumePolicy?.destination(remote, manifest) ?: admission.destination()
    require(destination.isNotBlank()) { "receive destination is empty" }
    val incoming =
        IncomingTransfer(remote, connection.peer.name, manifest, destination)
    // Resumable transfers skip the user prompt and are never published as pending.
    val resumable = admission.resumePolicy?.canResume(remote, manifest) ?: false
    onRequest(incoming)
    prompt.element = incoming
    if (!resumable) admission.pending.value = incoming
    session.setConsentTimeout(admission.confirmationMs)
    // The peer is read while consent is awaited, so a message sent during the wait is noticed;
    // runCatching keeps a read failure inside the result instead of failing this scope.
    val peer = async { runCatching { session.receive() } }
    val consent =
        if (resumable) {
            TransferConsent.Accepted
        } else {
            // No answer within confirmationMs counts as a TIMED_OUT rejection.
            withTimeoutOrNull(admission.confirmationMs) {
                incoming.consent.await()
            } ?: TransferConsent.Rejected(TransferRejection.TIMED_OUT)
        }
    if (!peer.isCompleted) {
        // Clears pending only if it still holds this transfer.
        admission.pending.compareAndSet(incoming, null)
        when (consent) {
            TransferConsent.Accepted -> {
                session.trustedIdentity()
                session.send(TransferAccepted(binding))
            }
            is TransferConsent.Rejected -> {
                incoming.decline(consent.reason)
                session.send(TransferRejected(binding, consent.reason))
                return consent
            }
        }
    } else {
        // The peer spoke before consent was settled: treat it as a cancellation.
        admission.cancelled(session, peer.await().getOrThrow(), binding)
    }
    session.setConsentTimeout(null)
    val approved =
        ApprovedTransfer(
            remote,
            TransferDirection.RECEIVE,
            manifest,
            destination,
            session,
            { admission.active.get() === token },
            peer,
        )
    onAccepted(approved)
    return consent
}
