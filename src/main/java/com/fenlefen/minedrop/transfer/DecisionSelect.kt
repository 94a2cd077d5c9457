package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.TransferBinding
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.select

/**
 * Selects between [incoming]'s decision and the peer's next message; a peer message is
 * handed to [TransferAdmission.cancelled], which does not return.
 */
internal class DecisionSelect(
    private val incoming: IncomingTransfer,
    private val peerMessage: Deferred<Result<Msg>>,
    private val admission: TransferAdmission,
    private val session: SecureSession,
    private val binding: TransferBinding,
) {
    /**
     * When both clauses are ready, select picks the first listed, the local decision.
     */
    suspend operator fun invoke(): TransferConsent = select {
        incoming.decision.onAwait { decided -> decided }
        // getOrThrow rethrows a receive failure; any received message is treated as cancellation.
        peerMessage.onAwait { result -> admission.cancelled(session, result.getOrThrow(), binding) }
    }
}
