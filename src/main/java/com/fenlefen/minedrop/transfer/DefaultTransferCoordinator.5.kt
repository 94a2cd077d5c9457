package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TrustRevoked
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultTransferCoordinator(
    private val store: Store,
    private val connections: DeviceConnections,
    private val contentAccess: ContentReader,
    maxSending: Int,
    maxReceiving: Int
) : TransferCoordinator {
    private val lock = Mutex()
    private val unavailable = MutableStateFlow<Map<String, List<UnavailableContent>>>(emptyMap())
    private val admission = TransferAdmission(maxSending, maxReceiving)
    private val records = LinkedHashMap<String, TransferJob>()
    private val rowIds = mutableMapOf<String, Long>()
    private val outgoing = LinkedHashMap<String, Outgoing>()
    private val running = mutableMapOf<String, Running>()

    private class Running(
        val job: Job,
        var session: SecureSession? = null
    )

    internal suspend fun send(id: String, slot: TransferAdmission.SendingSlot) {
        var opened: SecureSession? = null
        try {
            val snapshot = lock.withLock {
                // Only a queued job gets the Connect event; a job already past that state keeps
                // its state.
                if (records.getValue(id).state == TransferJobState.QUEUED) {
                    update(id, TransferJobEvent.Connect)
                }
                outgoing.getValue(id)
            }
            val reader = TransferSource(snapshot.content, contentAccess)
            val missing = reader.preflight()
            if (missing.isNotEmpty()) {
                // Missing items are kept under this job id, replacing any earlier list, before the
                // failure is raised.
                unavailable.value = unavailable.value + (id to missing)
                throw ContentPreflightFailed(missing)
            }
            // A peer already known for this job must still be trusted; otherwise pair afresh.
            val peer = lock.withLock { records.getValue(id).peer }?.let { trusted ->
                store.peerByKey(trusted.staticPublic) ?: throw TrustRevoked()
            } ?: connections.pair(snapshot.target) { challenge ->
                change(id, TransferJobEvent.VerificationRequired)
                compare(id, challenge, snapshot.name)
            }

            val identity = DeviceIdentity(peer.static_public)
            lock.withLock {
                rowIds[id] = store.transfers.begin(
                    snapshot.content.manifest,
                    identity,
                    TransferDirection.SEND,
                    sources = snapshot.content.sources
                ).id
                update(id, TransferJobEvent.IdentityVerified(identity))
            }

            val session = open(peer, snapshot)
            opened = session
            // Any version other than 2 ends the transfer here; `opened` is already set, so the
            // finally block still closes the session.
            if (session.protocolVersion != 2) throw DeviceUpdateRequired()
            // The `?.` skips the assignment when no running entry exists for this id.
            lock.withLock { running[id]?.session = session }

            val decision = admission.send(session, snapshot.content.manifest, slot) { approved ->
                change(id, TransferJobEvent.Accepted)
                finish(id, TransferSender.send(approved, reader, store) { event ->
                    if (event is TransferJobEvent.Bytes) {
                        // Byte progress is applied here under the coordinator lock; every other
                        // event goes through change.
                        lock.withLock { update(id, event) }
                    } else {
                        change(id, event)
                    }
                })
            }
            // Only a rejection needs handling here; an approved transfer is finished inside the
            // callback.
            if (decision is TransferConsent.Rejected) declined(id, decision.reason)
        } catch (failure: Throwable) {
            // Catching Throwable also catches cancellation, so every exit, cancelled or not, is
            // reported as a failure here.
            failed(id, failure)
        } finally {
            opened?.close()
            // The sending slot is released on every path so admission capacity returns.
            slot.close()
            // NonCancellable: the entry is removed even when the job was cancelled.
            withContext(NonCancellable) {
                lock.withLock {
                    running.remove(id)
                }
            }
        }
    }
}
