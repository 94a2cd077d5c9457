package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.TransferBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

public class DefaultTransferCoordinator(
    private val store: Store,
    private val createSink: (TransferManifest, DeviceIdentity, String) -> TransferSink,
    private val admission: TransferAdmission,
) : TransferCoordinator {
    private val lock = Mutex()

    private val incoming: StateFlow<IncomingTransfer> = admission.incoming

    /**
     * Conflated: many wake signals collapse into one pending signal, and trySend never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val records = LinkedHashMap<String, TransferJob>()
    private val rowIds = mutableMapOf<String, Long>()
    private val running = mutableMapOf<String, Running>()
    private var closing = false

    override suspend fun receive(connection: TrustedConnection) {
        ready()
        lock.withLock { check(!closing) { "transfer coordinator is closed" } }
        var id: String? = null
        val operation = coroutineContext.job
        try {
            when (
                val consent = admission.receive(
                    connection,
                    { manifest, action -> defer(manifest.id, action) },
                    { request ->
                        val sink = createSink(request.manifest, request.sender, request.destination)
                        // The sink is created and located before the lock is taken, so the lock
                        // covers only bookkeeping.
                        val location = sink.location()
                        lock.withLock {
                            // Closing is checked again because close can happen while admission is
                            // waiting.
                            check(!closing) { "transfer coordinator is closed" }
                            val fresh = TransferJob.incoming(request.manifest, request.sender)
                            // Until this runs, id stays null, so rejection, progress events and
                            // failures before acceptance touch no record.
                            id = fresh.id
                            val previous = records[fresh.id]
                            // A repeated id must carry the same transfer binding as the recorded
                            // manifest, so a reconnect cannot swap in different content.
                            check(previous == null || TransferBinding.of(previous.manifest) == TransferBinding.of(fresh.manifest)) { "incoming manifest changed" }
                            // Cancelled, rejected or failed ids are never reused; any other
                            // terminal record is replaced by a fresh job.
                            check(previous?.state !in setOf(TransferJobState.CANCELLED, TransferJobState.REJECTED, TransferJobState.FAILED)) { "terminal transfer requires a new id" }
                            val job = when {
                                previous?.terminal == false -> when (previous.state) {
                                    // A paused job is resumed before identity verification, so it
                                    // passes through the same state as a new connection.
                                    TransferJobState.PAUSED -> previous.transition(TransferJobEvent.Resume()).transition(TransferJobEvent.IdentityVerified(request.sender))
                                    TransferJobState.CONNECTING -> previous.transition(TransferJobEvent.IdentityVerified(request.sender))
                                    else -> error("incoming job is already active")
                                }
                                else -> fresh
                            }
                            records[fresh.id] = job
                            rowIds[fresh.id] = store.transfers.begin(request.manifest, request.sender, TransferDirection.RECEIVE, location).id
                            // The entry holds this call's coroutine job, so the cleanup below
                            // removes it only if a later call has not replaced it.
                            running[fresh.id] = Running(operation, connection.session)
                            persist(records.getValue(fresh.id))
                            publish()
                        }
                    },
                    { event -> id?.let { change(it, event) } },
                )
            ) {
                is TransferConsent.Accepted -> Unit
                is TransferConsent.Rejected -> id?.let { change(it, TransferJobEvent.Reject(consent.reason)) }
            }
        } catch (cause: Throwable) {
            id?.let { failed(it, cause) }
            throw cause
        } finally {
            // Drop the running entry only if it still belongs to this call.
            withContext(NonCancellable) { lock.withLock { id?.let { if (running[it]?.job === operation) running.remove(it) } } }
            wake.trySend(Unit)
        }
    }

    private class Running(
        val job: Job,
        var session: SecureSession? = null,
    )
}
