package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import com.fenlefen.minedrop.wire.TransferRequest
import com.fenlefen.minedrop.wire.TransferResponse
import com.fenlefen.minedrop.wire.TransferResumeAccept
import com.fenlefen.minedrop.wire.TransferResumeRequest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class TransferAdmission(
    private val destination: () -> String,
    private val confirmationMs: Long,
    capabilities: Set<TransferContentKind>,
    private val resumePolicy: TransferResumePolicy? = null,
) {
    constructor(
        destination: () -> String,
        capabilities: Set<TransferContentKind> = TransferContentKind.entries.toSet(),
        resumePolicy: TransferResumePolicy? = null,
    ) : this(destination, 60_000, capabilities, resumePolicy)

    private val supported = capabilities.toSet()
    private val enabled = AtomicBoolean(true)
    private val active = AtomicReference<Any?>(null)
    private val pending = MutableStateFlow<IncomingTransfer?>(null)
    val incoming: StateFlow<IncomingTransfer?> = pending.asStateFlow()

    val busy: Boolean
        get() = active.get() != null
    var receivingEnabled: Boolean
        get() = enabled.get()
        set(value) {
            enabled.set(value)
            // Turning receiving off also declines a prompt that is currently waiting.
            if (!value) pending.value?.decline(TransferRejection.RECEIVING_DISABLED)
        }

    init {
        // The timeout must be positive and no larger than Int.MAX_VALUE milliseconds.
        require(confirmationMs in 1L..Int.MAX_VALUE.toLong()) { "invalid consent timeout" }
    }

    fun reserveSending(): SendingSlot? {
        val token = Any()
        return if (active.compareAndSet(null, token)) SendingSlot(this, token) else null
    }

    class SendingSlot internal constructor(private val owner: TransferAdmission, private val token: Any) {
        private val used = AtomicBoolean(false)
        internal fun claim(admission: TransferAdmission): Any {
            // A slot is valid only for the admission that issued it, only while its reservation is
            // still held, and only once.
            check(owner === admission && owner.active.get() === token && used.compareAndSet(false, true)) {
                "outgoing slot is no longer available"
            }
            return token
        }

        fun close() {
            // Releases only if this slot's token still holds the admission, so closing after a
            // send has finished does nothing.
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
        // The manifest is copied first, so the same snapshot is sent, checked against the reply
        // and accepted.
        val manifestSnapshot = manifest.snapshot()
        val token = slot?.claim(this) ?: Any()
        var reserved = slot != null
        try {
            return ownSession(session) {
                // Without a reserved slot the outgoing transfer takes the admission here.
                if (!reserved) reserved = active.compareAndSet(null, token)
                check(reserved)
                session.send(manifestSnapshot)
                val decision = session.receiveNow()
                // Bye or cancel in place of a decision ends the send with no reply.
                if (decision == Bye || decision is TransferCancel) {
                    return@ownSession TransferConsent.CANCELLED
                }
                if (decision !is TransferResponse ||
                    decision.transferId != manifestSnapshot.transferId.value
                ) {
                    // reject does not return here, so past this check the decision is a
                    // TransferResponse for this manifest's transferId.
                    session.reject(ErrorCode.PROTOCOL_ERROR)
                }
                if (!decision.accepted) {
                    return@ownSession TransferConsent.DECLINED
                }
                onAccepted(session.accept(manifestSnapshot, destination()))
                TransferConsent.ACCEPTED
            }
        } finally {
            // Releases only a reservation this send actually made or claimed, and only while its
            // token still holds it.
            if (reserved) active.compareAndSet(token, null)
        }
    }

    suspend fun receive(
        connection: TrustedConnection,
        onAccepted: suspend (ApprovedTransfer) -> Unit,
    ): TransferConsent = receive(connection, { }, onAccepted)

    internal suspend fun requestResume(
        session: SecureSession,
        binding: TransferBinding,
    ): TransferResumeAccept = ownSession(session) {
        session.send(TransferResumeRequest(binding))
        val reply = session.receiveNow()
        when {
            // Accepted only when the peer echoes exactly the binding that was requested.
            reply is TransferResumeAccept && reply.binding == binding -> reply

            reply is TransferResponse -> {
                val rejection = reply.rejectCode
                if (reply.transferId != binding.transferId.value ||
                    reply.accepted ||
                    rejection == null
                ) {
                    // After this check, rejection is non-null and belongs to a declined response
                    // for this transfer.
                    session.reject(ErrorCode.PROTOCOL_ERROR)
                }
                throw TransferDeclined(rejection)
            }

            else -> cancelled(session, reply, binding)
        }
    }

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
                var offer = session.receiveNow()
                // Any number of resume requests may come before the real offer. Each gets exactly
                // one reply, accept or reject, before the next message is read.
                while (offer is TransferResumeRequest) {
                    val resumeBinding = offer.binding
                    val resumeReject =
                        if (onResume == null) TransferRejection.RESUME_MISMATCH
                        else onResume(session.peer, resumeBinding)
                    session.send(
                        if (resumeReject == null) {
                            TransferResumeAccept(
                                binding = resumeBinding,
                                keepForLater = true,
                                sendReceipt = true
                            )
                        } else {
                            TransferResponse(
                                transferId = resumeBinding.transferId.value,
                                accepted = false,
                                fileId = null,
                                rejectCode = resumeReject,
                            )
                        }
                    )
                    offer = session.receiveNow()
                }
                if (offer == Bye || offer is TransferCancel) {
                    return@ownSession TransferConsent.CANCELLED
                }
                if (offer !is TransferRequest) {
                    session.reject(ErrorCode.PROTOCOL_ERROR)
                }
                val request = offer
                // The admission is reserved only once a valid request has arrived. If another
                // transfer holds it, the peer gets a plain DECLINED rather than a busy code.
                reserved = active.compareAndSet(null, token)
                if (!reserved ||
                    !enabled.get() ||
                    !supported.containsAll(request.bundle.contents)
                ) {
                    session.send(
                        TransferResponse(
                            request.transferId.value,
                            accepted = false,
                            fileId = null,
                            rejectCode = TransferRejection.DECLINED,
                        )
                    )
                    return@ownSession TransferConsent.DECLINED
                }
                val current = IncomingTransfer(request)
                prompt = current
                pending.value = current
                onRequest(current)
                val rejection = try {
                    withTimeout(confirmationMs) {
                        current.awaitDecision()
                    }
                } catch (e: TimeoutCancellationException) {
                    // On timeout the prompt is declined as well, so the pending decision is
                    // settled and the peer is told TIMED_OUT.
                    current.decline(TransferRejection.TIMED_OUT)
                    TransferRejection.TIMED_OUT
                }
                // Clears incoming only if it still shows this prompt.
                pending.compareAndSet(current, null)
                session.send(
                    TransferResponse(
                        request.transferId.value,
                        accepted = rejection == null,
                        fileId = null,
                        rejectCode = rejection,
                    )
                )
                if (rejection != null) {
                    return@ownSession TransferConsent.DECLINED
                }
                onAccepted(session.accept(request.snapshot(), destination()))
                TransferConsent.ACCEPTED
            }
        } finally {
            // On every exit, including cancellation while waiting for consent, the prompt is
            // declined and taken out of incoming if it is still there.
            prompt?.let {
                it.decline(TransferRejection.DECLINED)
                pending.compareAndSet(it, null)
            }
            // Releases the admission only while it still holds this receive's token.
            if (reserved) active.compareAndSet(token, null)
        }
    }

    private suspend fun cancelled(
        session: SecureSession,
        message: Msg,
        binding: TransferBinding,
    ): Nothing {
        // && binds tighter than ||, so Bye always counts as cancellation, but TransferCancel only
        // when its binding matches this resume.
        if (message == Bye || message is TransferCancel && message.binding == binding) throw TransferCancelled()
        session.reject(ErrorCode.PROTOCOL_ERROR)
    }

    // Runs the block and closes the session once the block finishes or is cancelled.
    private suspend fun <T> ownSession(
        session: SecureSession,
        block: suspend CoroutineScope.() -> T,
    ): T = coroutineScope {
        // Starting undispatched makes the closer reach awaitCancellation before the block runs, so
        // the session is closed on every exit, even if the block fails at once. coroutineScope
        // waits for the closer, so the session is already closed when this returns.
        val closer = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                session.close()
            }
        }
        try {
            block()
        } finally {
            closer.cancel()
        }
    }
}
