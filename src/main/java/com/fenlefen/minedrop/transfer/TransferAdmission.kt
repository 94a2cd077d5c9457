/*
 * Admits at most one transfer at a time over a secure session, either by sending a manifest and
 * waiting for the peer's decision or by receiving a request and asking the local user to decide. A
 * single `active` token is shared by both directions: it is taken by compare-and-set before a
 * transfer proceeds and released only by the holder of that same token. Receiving publishes the
 * prompt through `incoming` and reads from the peer at the same time, so a cancel that arrives
 * before a decision is seen at once. Every exchange runs inside `ownSession`, which closes the
 * session on every exit and fails the whole exchange if trust is revoked.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.session.TrustRevoked
import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.TransferAccepted
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import com.fenlefen.minedrop.wire.TransferRejected
import com.fenlefen.minedrop.wire.TransferRequest
import com.fenlefen.minedrop.wire.TransferResumeReply
import com.fenlefen.minedrop.wire.TransferResumeRequest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * `confirmationMs` bounds both the local consent wait and the consent timeout set on the session;
 * the init block limits it to 1..Int.MAX_VALUE.
 */
class TransferAdmission(
    internal val destination: () -> String,
    internal val confirmationMs: Long,
    capabilities: Set<TransferContentKind>,
    internal val resumePolicy: TransferResumePolicy? = null,
) {
    /**
     * Uses TransferManifest.CONSENT_TIMEOUT_MS as the consent timeout and, by default, supports
     * every TransferContentKind.
     */
    constructor(
        destination: () -> String,
        capabilities: Set<TransferContentKind> = TransferContentKind.entries.toSet(),
        resumePolicy: TransferResumePolicy? = null,
    ) : this(destination, TransferManifest.CONSENT_TIMEOUT_MS, capabilities, resumePolicy)

    /**
     * A request is refused with UNSUPPORTED_CONTENT if any of its entries has a kind outside this
     * set.
     */
    internal val supported = capabilities.toSet()
    internal val enabled = AtomicBoolean(true)
    /**
     * Holds the identity token of the transfer in progress, or null; sends and receives share it,
     * so a second transfer in either direction is refused as BUSY.
     */
    internal val active = AtomicReference<Any?>(null)
    /**
     * Holds the prompt awaiting a local decision; resumable transfers never appear here.
     */
    internal val pending = MutableStateFlow<IncomingTransfer?>(null)
    val incoming: StateFlow<IncomingTransfer?> = pending.asStateFlow()

    val busy: Boolean
        get() = active.get() != null
    var receivingEnabled: Boolean
        get() = enabled.get()
        set(value) {
            enabled.set(value)
            // Turning receiving off also declines a prompt that is already showing, not just
            // future requests.
            if (!value) pending.value?.decline(TransferRejection.RECEIVING_DISABLED)
        }

    init {
        require(confirmationMs in 1L..Int.MAX_VALUE.toLong()) { "invalid consent timeout" }
    }

    fun reserveSending(): SendingSlot? {
        val token = Any()
        // A fresh object is the token, so only this slot can later claim or release the
        // reservation.
        return if (active.compareAndSet(null, token)) SendingSlot(this, token) else null
    }

    class SendingSlot internal constructor(private val owner: TransferAdmission, private val token: Any) {
        private val used = AtomicBoolean(false)
        internal fun claim(admission: TransferAdmission): Any {
            // A slot is used only once, only with the admission that issued it, and only while its
            // token still holds the reservation.
            check(owner === admission && owner.active.get() === token && used.compareAndSet(false, true)) {
                "outgoing slot is no longer available"
            }
            return token
        }

        fun close() {
            // Releases only if this token still holds it, so a stale slot cannot clear another
            // transfer's reservation.
            owner.active.compareAndSet(token, null)
        }
    }

    suspend fun send(
        session: SecureSession,
        manifest: TransferManifest,
        onAccepted: suspend (ApprovedTransfer) -> Unit,
    ): TransferConsent = send(session, manifest, null, onAccepted)

    internal suspend fun send(
        session: SecureSession,
        manifest: TransferManifest,
        slot: SendingSlot?,
        onAccepted: suspend (ApprovedTransfer) -> Unit,
    ): TransferConsent {
        val manifestSnapshot = manifest.snapshot()
        // A claimed slot already holds the reservation, so `reserved` starts true and the finally
        // block releases it even if the exchange fails.
        val token = slot?.claim(this) ?: Any()
        var reserved = slot != null
        try {
            return ownSession(session) {
                val remote = session.trustedIdentity()
                if (!reserved) {
                    // A busy refusal sends nothing to the peer; the session is still closed by
                    // ownSession.
                    if (!active.compareAndSet(null, token)) return@ownSession TransferConsent.Rejected(TransferRejection.BUSY)
                }
                reserved = true
                val binding = TransferBinding.of(manifestSnapshot)
                session.setConsentTimeout(confirmationMs)
                session.send(TransferRequest(manifestSnapshot))
                val decisionReceiver = receiveReply(session)
                // The margin lets a receiver using the same timeout send its own TIMED_OUT
                // rejection before the sender gives up, e.g. 30000 ms of consent gives a 35000 ms
                // wait here.
                val decision = withTimeoutOrNull(confirmationMs + 5_000) { decisionReceiver.awaitResponse() }
                    ?: return@ownSession TransferConsent.Rejected(TransferRejection.TIMED_OUT)
                when (decision) {
                    is TransferAccepted -> {
                        // `reject` returns Nothing, so a reply for another manifest ends the
                        // exchange with a protocol error instead of returning a consent.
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
                        // The last argument reports whether this transfer still holds the
                        // reservation; it turns false once the finally block releases it.
                        onAccepted(ApprovedTransfer(remote, TransferDirection.SEND, manifestSnapshot, null, session, { active.get() === token }))
                    }
                }
            }
        } finally {
            // Compares against the token so that only this call's own reservation is released.
            if (reserved) active.compareAndSet(token, null)
        }
    }

    suspend fun receive(
        connection: TrustedConnection,
        onAccepted: suspend (ApprovedTransfer) -> Unit,
    ): TransferConsent = receive(connection, { }, onAccepted)

    /**
     * The session is closed once the resume request completes or fails.
     */
    internal suspend fun requestResume(
        session: SecureSession,
        binding: TransferBinding,
    ): Unit = ownSession(session) { session.requestResume(binding) }

    internal suspend fun receive(
        connection: TrustedConnection,
        onRequest: suspend (IncomingTransfer) -> Unit,
        onAccepted: suspend (ApprovedTransfer) -> Unit,
    ): TransferConsent = receive(connection, null, onRequest, onAccepted)

    internal suspend fun receive(
        connection: TrustedConnection,
        onResume: (suspend (DeviceIdentity, TransferBinding) -> TransferRejection?)?,
        onRequest: suspend (IncomingTransfer) -> Unit,
        onAccepted: suspend (ApprovedTransfer) -> Unit,
    ): TransferConsent {
        val session = connection.session
        val token = Any()
        var reserved = false
        var prompt: IncomingTransfer? = null
        try {
            return ownSession(session) {
                val remote = session.trustedIdentity()
                // The session's verified key must match the static key of the connection's peer
                // before anything is read.
                if (remote != DeviceIdentity(connection.peer.static_public)) {
                    throw TransportException("sender identity does not match session")
                }
                val first = session.receive()
                // A peer that says Bye first ends the exchange without a transfer, reported as
                // Accepted.
                if (first == Bye) return@ownSession TransferConsent.Accepted
                if (first is TransferResumeRequest) {
                    val resumeRejection =
                        if (onResume == null) TransferRejection.UNSUPPORTED_CONTENT else onResume(remote, first.binding)
                    session.send(TransferResumeReply(first.binding, resumeRejection))
                    // Resume handling takes no reservation and never shows a prompt.
                    return@ownSession if (resumeRejection == null) TransferConsent.Accepted else TransferConsent.Rejected(resumeRejection)
                }
                val request = first as? TransferRequest ?: session.reject(ErrorCode.PROTOCOL_ERROR)
                val manifest = request.toManifest()
                val binding = TransferBinding.of(manifest)
                val requestRejection: TransferRejection? = resumePolicy?.rejection(remote, manifest)
                // The checks run in order, and the busy check comes last, so the reservation is
                // taken only when every other check passes and nothing needs releasing on an
                // earlier refusal.
                val blocked: TransferRejection? =
                    when {
                        !enabled.get() -> TransferRejection.RECEIVING_DISABLED
                        manifest.entries.any { it.kind !in supported } -> TransferRejection.UNSUPPORTED_CONTENT
                        requestRejection != null -> requestRejection
                        !active.compareAndSet(null, token) -> TransferRejection.BUSY
                        else -> null
                    }
                if (blocked != null) {
                    session.send(TransferRejected(binding, blocked))
                    return@ownSession TransferConsent.Rejected(blocked)
                }
                reserved = true
                // A destination from the resume policy overrides the default provider.
                val destination = resumePolicy?.destination(remote, manifest) ?: destination()
                require(destination.isNotBlank()) { "receive destination is empty" }
                val incoming =
                    IncomingTransfer(remote, connection.peer.name, manifest, destination)
                val resumable = resumePolicy?.canResume(remote, manifest) ?: false
                // If onRequest throws, `prompt` is still null, so the finally block only releases
                // the reservation.
                onRequest(incoming)
                prompt = incoming
                // Resumable transfers skip the local prompt and are accepted straight away.
                if (!resumable) pending.value = incoming
                session.setConsentTimeout(confirmationMs)
                // Reads the peer while waiting for consent; runCatching keeps a read failure from
                // failing the scope, and the pending read is later handed to ApprovedTransfer.
                val peer = async { runCatching { session.receive() } }
                val consent =
                    if (resumable) {
                        TransferConsent.Accepted
                    } else {
                        withTimeoutOrNull(confirmationMs) {
                            incoming.decision.await()
                        } ?: TransferConsent.Rejected(TransferRejection.TIMED_OUT)
                    }
                // A decision is sent only if the peer has not spoken yet; otherwise the peer's
                // message settles the outcome.
                if (!peer.isCompleted) {
                    // Clears the prompt only if it is still this one.
                    pending.compareAndSet(incoming, null)
                    when (consent) {
                        TransferConsent.Accepted -> {
                            session.trustedIdentity()
                            session.send(TransferAccepted(binding))
                        }
                        is TransferConsent.Rejected -> {
                            // A timeout reaches the prompt and the peer as TIMED_OUT, an explicit
                            // refusal with its own reason.
                            incoming.decline(consent.reason)
                            session.send(TransferRejected(binding, consent.reason))
                            return@ownSession consent
                        }
                    }
                } else {
                    // The peer spoke before consent was settled: treat it as a cancellation.
                    cancelled(session, peer.await().getOrThrow(), binding)
                }
                session.setConsentTimeout(null)
                val approved =
                    ApprovedTransfer(
                        remote,
                        TransferDirection.RECEIVE,
                        manifest,
                        destination,
                        session,
                        { active.get() === token },
                        peer,
                    )
                // onAccepted runs inside ownSession, so the session stays open until it returns.
                onAccepted(approved)
                consent
            }
        } finally {
            // On every exit the prompt is declined and cleared only if it is still the pending
            // one.
            prompt?.let {
                it.decline(TransferRejection.DECLINED)
                pending.compareAndSet(it, null)
            }
            if (reserved) active.compareAndSet(token, null)
        }
    }

    internal suspend fun cancelled(
        session: SecureSession,
        message: Msg,
        binding: TransferBinding,
    ): Nothing {
        // `&&` binds tighter than `||`: Bye alone is enough, but a cancel must carry this binding.
        if (message == Bye || message is TransferCancel && message.binding == binding) throw TransferCancelled()
        // Any other early message ends the exchange with a protocol error.
        session.reject(ErrorCode.PROTOCOL_ERROR)
    }

    /**
     * Runs [block] and closes the session once the block finishes or is cancelled; a
     * [TrustRevoked] closure of the session fails the whole scope.
     */
    private suspend fun <T> ownSession(
        session: SecureSession,
        block: suspend CoroutineScope.() -> T,
    ): T = coroutineScope {
        // Starting undispatched makes the closer reach awaitCancellation before the block runs, so
        // the session is closed on every exit, even if the block fails at once.
        val closer = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                session.close()
            }
        }
        val revoked = launch {
            // Only a TrustRevoked closure fails the scope; any other closure ends this watcher
            // quietly.
            val failure = session.awaitClosure()
            if (failure is TrustRevoked) throw failure
        }
        val result = try {
            block()
        } catch (t: Throwable) {
            // The watcher is cancelled before the closer runs, so closing the session here is not
            // reported as a failure.
            revoked.cancel()
            // Joining waits until session.close has finished before the result is returned or the
            // failure rethrown.
            closer.cancelAndJoin()
            throw t
        }
        revoked.cancel()
        closer.cancelAndJoin()
        result
    }
}
