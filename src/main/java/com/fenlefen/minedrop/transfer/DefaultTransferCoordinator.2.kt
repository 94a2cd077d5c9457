package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.session.PairingChallenge
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.store.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultTransferCoordinator(
    private val store: Store,
) : TransferCoordinator {
    private val lock = Mutex()
    private val identityLock = Mutex()
    private val confirmation = MutableStateFlow<IdentityConfirmation?>(null)
    private val admission = TransferAdmission()
    private val incoming: StateFlow<IncomingTransfer?> = MutableStateFlow(null)
    /**
     * Conflated, so repeated wakes merge into one and trySend never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val records = linkedMapOf<String, TransferJob>()
    private val rowIds = mutableMapOf<String, Long>()
    private val outgoing = linkedMapOf<String, Outgoing>()
    private var closing = false

    suspend fun receiveLegacy(session: SecureSession, receive: suspend () -> Unit) {
        ready()
        require(session.protocolVersion == 1) { "legacy session required" }
        val active = if (receivingEnabled) admission.reserveSending() else null
        if (active == null) {
            session.close()
            throw TransportException("receiver is busy or disabled")
        }
        // The admission slot is released and the wake sent whether receive() returns or throws.
        try {
            receive()
        } catch (e: Throwable) {
            active.close()
            wake.trySend(Unit)
            throw e
        }
        active.close()
        wake.trySend(Unit)
    }

    override suspend fun enqueue(
        content: SelectedContent,
        target: DiscoveredDevice,
    ) {
        // Devices that don't advertise protocol version 2 are refused before anything is queued.
        if (2 !in target.advertisement.versions) throw DeviceUpdateRequired()
        enqueue(content, ConnectionTarget.Nearby(target.serviceId), target.advertisement.name)
    }

    suspend fun enqueue(
        content: SelectedContent,
        target: ConnectionTarget,
        name: String = (target as? ConnectionTarget.Direct)?.name ?: "Yakındaki cihaz",
    ): Unit = withContext(Dispatchers.Default) {
        ready()
        require(content.readyToSend) { "unavailable content must be explicitly excluded" }
        if (target is ConnectionTarget.LegacyQr) throw DeviceUpdateRequired()
        lock.withLock {
            check(!closing) { "transfer coordinator is closed" }
            // Transfer ids must be unique among known records.
            check(!records.containsKey(content.manifest.transferId)) { "sending again requires a new transfer id" }
            val identityHint = when (target) {
                is ConnectionTarget.Nearby -> target.serviceId.removePrefix("mdns:")
                is ConnectionTarget.Direct -> target.identityHint
                is ConnectionTarget.LegacyQr -> null
            }
            // The identity is known only if a stored peer's hint matches; otherwise the job has no
            // peer and only a draft is saved.
            val identity = identityHint?.let { hint ->
                store.peers().firstOrNull {
                    DiscoveryTxt.identityHint(DeviceIdentity(it.static_public)) == hint
                }
            }?.let { DeviceIdentity(it.static_public) }
            val job = TransferJob
                .outgoing(content.manifest, identity)
                .transition(TransferJobEvent.Queue)
            if (identity != null) {
                rowIds[job.id] = store.transfers.begin(
                    job.manifest, checkNotNull(job.peer), job.direction, sources = content.sources,
                ).id
            } else {
                store.transfers.saveDraft(content, target, name)
            }
            records[job.id] = job
            outgoing[job.id] = Outgoing(content, target, name)
            persist(job)
            publish()
        }
        // Signalled after the lock is released.
        wake.trySend(Unit)
    }

    suspend fun compareIncoming(challenge: PairingChallenge, name: String): Boolean {
        ready()
        if (admission.busy) return false
        if (lock.withLock { closing }) return false
        val id = "pair:${newTransferId()}"
        return compare(id, challenge, name)
    }

    private suspend fun compare(id: String, challenge: PairingChallenge, name: String): Boolean {
        // Only one identity prompt can be open at a time; a second caller gets false at once
        // instead of waiting behind the first.
        if (!identityLock.tryLock()) return false
        val request = IdentityConfirmation(id, challenge, name)
        try {
            confirmation.value = request
            return request.decision.await()
        } finally {
            // Clear the prompt only if it is still this request, so a newer prompt is never wiped.
            confirmation.compareAndSet(request, null)
            // Has no effect if a decision already arrived; on cancellation it settles the request
            // as false.
            request.decision.complete(false)
            identityLock.unlock()
        }
    }

    override suspend fun confirmIdentity(
        transferId: String,
        matches: Boolean,
    ) {
        // With no open prompt the answer is ignored; a different id throws.
        val request = confirmation.value ?: return
        require(request.id == transferId) { "identity prompt changed" }
        request.decision.complete(matches)
    }

    override suspend fun accept(transferId: String) = consent(transferId, true)

    override suspend fun reject(transferId: String) = consent(transferId, false)

    private suspend fun consent(id: String, accepted: Boolean) {
        val pending = incoming.value ?: return
        // The id is recomputed from the pending manifest and sender, so an answer for a replaced
        // transfer is refused.
        require(TransferJob.incoming(pending.manifest, pending.sender).id == id) { "incoming transfer changed" }
        if (accepted) pending.accept() else pending.reject()
    }

}
