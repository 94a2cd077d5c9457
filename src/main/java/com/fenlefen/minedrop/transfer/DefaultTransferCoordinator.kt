/*
 * Coordinates outgoing and incoming transfers through an in-memory table of TransferJob records
 * keyed by transfer id. Every state change is mirrored to the Store and published through jobs.
 * Queued sends wait in outgoing, and a single loop, woken through a conflated channel, starts one
 * send at a time once TransferAdmission grants a slot; receives come in through receive and
 * register themselves in running. All state moves through update, which applies a
 * TransferJobEvent, persists it and republishes, and it must run while lock is held. Failures
 * become pause, fail or cancel events, network pauses on sends get at most two delayed retries,
 * and close or checkpointForBackground pause live jobs and cancel the supervisor job.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.DeviceIdentityChanged
import com.fenlefen.minedrop.session.DeviceUnavailable
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.session.PairingChallenge
import com.fenlefen.minedrop.session.PairingVerificationFailed
import com.fenlefen.minedrop.session.PairingVerificationFailure
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.session.TrustRevoked
import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.TransferBinding
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * destination is handed to TransferAdmission. createSink is called when an incoming request is
 * admitted and again by stop after a receive is cancelled, with the same manifest, sender and
 * stored destination root, so it has to rebuild a sink for an existing destination.
 */
internal class DefaultTransferCoordinator(
    scope: CoroutineScope,
    private val store: Store,
    private val connections: DeviceConnections,
    private val contentAccess: ContentReader,
    destination: () -> String,
    internal val createSink: (TransferManifest, DeviceIdentity, String) -> TransferSink,
) : TransferCoordinator {
    /**
     * lock guards records, rowIds, outgoing, running, resumeRequests, retries and closing. Mutex
     * is not reentrant, so update, persist and publish are plain functions that assume the caller
     * already holds it, and code holding it must not call change, progress, finish or anything
     * else that takes it again.
     */
    private val lock = Mutex()
    /**
     * Allows one identity prompt at a time; compare uses tryLock, so a second concurrent prompt is
     * refused at once instead of waiting.
     */
    private val identityLock = Mutex()
    /**
     * Once true, the send loop starts nothing, enqueue, receive and resume throw, and
     * resumeRequested answers BUSY.
     */
    private var closing = false

    /**
     * Holds records newest first, because publish reverses insertion order.
     */
    private val snapshots = MutableStateFlow<List<TransferJob>>(emptyList())
    override val jobs: StateFlow<List<TransferJob>> = snapshots.asStateFlow()
    /**
     * The single identity comparison the user is being asked to confirm; compare clears it when
     * its decision completes.
     */
    private val confirmation = MutableStateFlow<IdentityConfirmation?>(null)
    val verification: StateFlow<IdentityConfirmation?> = confirmation.asStateFlow()
    /**
     * Holds the latest non-cancellation failure, including uncaught exceptions from runtime
     * coroutines.
     */
    internal val error = MutableStateFlow<Throwable?>(null)
    val lastError: StateFlow<Throwable?> = error.asStateFlow()
    /**
     * Maps a transfer id to the content items its preflight could not read; entries are added and
     * never removed here.
     */
    private val unavailable = MutableStateFlow<Map<String, List<UnavailableContent>>>(emptyMap())
    val unavailableContent: StateFlow<Map<String, List<UnavailableContent>>> =
        unavailable.asStateFlow()
    /**
     * Decides whether a send or receive may proceed; the Store's transfer table is passed in as
     * its resume policy.
     */
    private val admission = TransferAdmission(destination, resumePolicy = store.transfers)
    val incoming: StateFlow<IncomingTransfer?> = admission.incoming
    var receivingEnabled: Boolean
        get() = admission.receivingEnabled
        set(value) {
            admission.receivingEnabled = value
        }
    /**
     * A SupervisorJob child of the caller's job, so one failing transfer coroutine does not cancel
     * the others, and close can cancel all coordinator work through root without cancelling the
     * caller's scope.
     */
    private val root = SupervisorJob(scope.coroutineContext[Job])
    /**
     * Work launched here runs on Dispatchers.Default; an uncaught exception is stored in error and
     * the job list is republished.
     */
    private val runtime = CoroutineScope(
        scope.coroutineContext + root + Dispatchers.Default +
            CoroutineExceptionHandler { _, throwable ->
                error.value = throwable
                publish()
            },
    )
    /**
     * Conflated, so any number of trySend calls before the loop reads collapse into one signal and
     * senders never suspend; the loop therefore rescans outgoing on every signal.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * The source of truth for every known job, in insertion order. rowIds maps a job id to its
     * Store row and has no entry for drafts, which have no known peer yet.
     */
    private val records = linkedMapOf<String, TransferJob>()
    private val rowIds = mutableMapOf<String, Long>()
    /**
     * Send details for jobs that may still be sent; insertion order decides which eligible job the
     * loop picks first.
     */
    private val outgoing = linkedMapOf<String, Outgoing>()
    /**
     * Holds the coroutine of each active send or receive and, once opened, its session, so stop
     * and close can close the session and cancel the coroutine.
     */
    private val running = mutableMapOf<String, Running>()
    /**
     * Pending resume-request coroutines of receive jobs, so stop can cancel one that is still
     * waiting.
     */
    private val resumeRequests = mutableMapOf<String, Job>()
    /**
     * Automatic retry count per job; it is cleared by a manual resume and when a peer's resume
     * request is admitted.
     */
    private val retries = mutableMapOf<String, Int>()

    /**
     * session is filled in only after the connection opens, so stop and close may find it null.
     */
    private class Running(val job: Job, var session: SecureSession? = null)

    // Details of a transfer waiting to be sent; fallback is an optional endpoint to try.
    private class Outgoing(
        val content: SelectedContent,
        val target: ConnectionTarget,
        val name: String,
        val fallback: DeviceEndpoint? = null,
    )

    // Restores persisted jobs and drafts, re-queuing unfinished outgoing transfers.
    private val initialized = runtime.async {
        // Recovery holds lock, and all other work waits on ready or initialized, so nothing sees
        // the maps half filled.
        lock.withLock {
            // Runs before any row is read, so the jobs loaded below already reflect its
            // adjustments.
            store.transfers.recoverInterrupted()
            // asReversed here and again in publish cancel out, so jobs lists rows in the order
            // store.transfers.all() returns them.
            for (row in store.transfers.all().asReversed()) {
                val job = store.transfers.job(row.id)
                records[job.id] = job
                rowIds[job.id] = row.id
                // Only unfinished sends are re-queued; unfinished receives are loaded but wait for
                // the sender to reconnect or for a resume.
                if (job.direction == TransferDirection.SEND && job.terminal.not()) {
                    // A fallback endpoint exists only when the peer row stores both last_host and
                    // last_port; if either is missing, open has nothing to fall back on.
                    val endpoint = store.peerByKey(row.remote_key)?.let { peer ->
                        peer.last_host?.let { host -> peer.last_port?.let { DeviceEndpoint(host, it.toInt()) } }
                    }
                    // Jobs loaded from rows carry a peer, which checkNotNull asserts; the target
                    // is rebuilt as "mdns:" plus that peer's identity hint, the same form enqueue
                    // strips back to a hint.
                    outgoing[job.id] = Outgoing(
                        SelectedContent(job.manifest, store.transfers.sources(row.id)),
                        ConnectionTarget.Nearby("mdns:${DiscoveryTxt.identityHint(checkNotNull(job.peer))}"),
                        row.remote_name,
                        endpoint,
                    )
                }
            }
            // Drafts are sends enqueued before any stored peer matched, so they have no row.
            for (draft in store.transfers.drafts().asReversed()) {
                // A draft id that also exists as a row fails recovery, and every later ready call
                // rethrows that failure.
                check(draft.job.id !in records) { "draft was already paired" }
                records[draft.job.id] = draft.job
                // Terminal drafts are listed but never queued.
                if (!draft.job.terminal) {
                    outgoing[draft.job.id] = Outgoing(draft.content, draft.target, draft.name)
                }
            }
            publish()
        }
    }

    init {
        // Starts one waiting outgoing transfer per wake signal while a sending slot is free.
        runtime.launch {
            // The loop starts only after recovery, so its scans also see recovered sends.
            initialized.await()
            for (sendWake in wake) {
                val next = lock.withLock {
                    if (closing) return@withLock null
                    // Running, paused and finished jobs are skipped; only QUEUED or CONNECTING
                    // jobs not in running qualify.
                    val id = outgoing.keys.firstOrNull {
                        it !in running && records.getValue(it).state in setOf(
                            TransferJobState.QUEUED,
                            TransferJobState.CONNECTING,
                        )
                    } ?: return@withLock null
                    // If no sending slot is free, nothing starts and the job stays queued until a
                    // later wake, such as the one sent when another transfer ends.
                    val slot = admission.reserveSending() ?: return@withLock null
                    // Created lazily under the lock so running holds the entry before the transfer
                    // can run. It starts outside the lock because Mutex is not reentrant and
                    // send may need it.
                    runtime.launch(start = CoroutineStart.LAZY) { send(id, slot) }
                        .also { running[id] = Running(it) }
                } ?: continue
                next.start()
                // Joining means this loop drives one transfer at a time. The wakes of sends queued
                // meanwhile collapsed into one, so the loop wakes itself for the next in turn.
                next.join()
                wake.trySend(Unit)
            }
        }
    }

    /**
     * Awaits recovery; if recovery threw, each caller rethrows the same failure.
     */
    suspend fun ready(): Unit = initialized.await()

    /**
     * Runs a receive over a version 1 session while holding a slot from reserveSending, the call
     * sends use too. When receiving is disabled or no slot is granted, the session is closed and a
     * TransportException is thrown. On both success and failure the slot is released and the send
     * loop is woken.
     */
    suspend fun receiveLegacy(session: SecureSession, receive: suspend () -> Unit) {
        ready()
        require(session.protocolVersion == 1) { "legacy session required" }
        val active = if (receivingEnabled) admission.reserveSending() else null
        if (active == null) {
            session.close()
            throw TransportException("receiver is busy or disabled")
        }
        try {
            receive()
        } catch (e: Throwable) {
            // The release and wake come before the rethrow, so a failed receive still frees the
            // slot for queued sends.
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
        // A device whose advertisement lacks the current protocol version is refused before any
        // job exists.
        if (TransferManifest.PROTOCOL_VERSION !in target.advertisement.versions) throw DeviceUpdateRequired()
        // The service id becomes the Nearby target; the overload below drops any "mdns:" prefix
        // from it to get the identity hint.
        enqueue(content, ConnectionTarget.Nearby(target.serviceId), target.advertisement.name)
    }

    /**
     * Direct targets supply their own name; every other target gets the fixed default label.
     */
    suspend fun enqueue(
        content: SelectedContent,
        target: ConnectionTarget,
        name: String = (target as? ConnectionTarget.Direct)?.name ?: "Yakındaki cihaz",
    ): Unit = withContext(Dispatchers.Default) {
        ready()
        // Content with unreadable items must be excluded by the caller first, otherwise
        // IllegalArgumentException is thrown.
        require(content.readyToSend) { "unavailable content must be explicitly excluded" }
        // LegacyQr targets are refused here, so the when below only meets Nearby and Direct
        // targets.
        if (target is ConnectionTarget.LegacyQr) throw DeviceUpdateRequired()
        lock.withLock {
            check(!closing) { "transfer coordinator is closed" }
            // Ids are unique for the coordinator's lifetime: reusing one, even of a finished or
            // cancelled job, is refused.
            check(!records.containsKey(content.manifest.transferId)) { "sending again requires a new transfer id" }
            val identityHint = when (target) {
                is ConnectionTarget.Nearby -> target.serviceId.removePrefix("mdns:")
                is ConnectionTarget.Direct -> target.identityHint
                is ConnectionTarget.LegacyQr -> null
            }
            // Finds a stored peer whose recomputed identity hint equals the target's hint, so the
            // cost grows with the number of stored peers; no match leaves identity null.
            val identity = identityHint?.let { hint ->
                store.peers().firstOrNull {
                    DiscoveryTxt.identityHint(DeviceIdentity(it.static_public)) == hint
                }
            }?.let { DeviceIdentity(it.static_public) }
            val job = TransferJob
                .outgoing(content.manifest, identity)
                .transition(TransferJobEvent.Queue)
            // With a known peer, a row is begun at once; otherwise the job is saved as a draft and
            // send creates the row after pairing.
            if (identity != null) {
                rowIds[job.id] = store.transfers.begin(
                    job.manifest, checkNotNull(job.peer), job.direction, sources = content.sources,
                ).id
            } else {
                store.transfers.saveDraft(content, target, name)
            }
            records[job.id] = job
            outgoing[job.id] = Outgoing(content, target, name)
            // Writes the Queue state to the row or, for a draft, through draftState.
            persist(job)
            publish()
        }
        // Sent after the lock is released, because the loop itself takes lock.
        wake.trySend(Unit)
    }

    /**
     * Used for incoming pairing. It refuses without a prompt when admission is busy, the
     * coordinator is closing, or another prompt is open. The "pair:" prefix keeps these prompt ids
     * apart from transfer ids.
     */
    suspend fun compareIncoming(challenge: PairingChallenge, name: String): Boolean {
        ready()
        if (admission.busy) return false
        if (lock.withLock { closing }) return false
        val id = "pair:${newTransferId()}"
        return compare(id, challenge, name)
    }

    /**
     * Returns the user's answer. The finally clears the prompt only if it is still this request,
     * and completes the decision with false, which has no effect after an answer but turns a
     * cancelled wait into a refusal.
     */
    private suspend fun compare(id: String, challenge: PairingChallenge, name: String): Boolean {
        // A failed tryLock means another prompt is showing; false is returned as a refusal rather
        // than queuing a second prompt.
        if (!identityLock.tryLock()) return false
        val request = IdentityConfirmation(id, challenge, name)
        try {
            confirmation.value = request
            return request.decision.await()
        } finally {
            confirmation.compareAndSet(request, null)
            request.decision.complete(false)
            identityLock.unlock()
        }
    }

    override suspend fun confirmIdentity(
        transferId: String,
        matches: Boolean,
    ) {
        // With no open prompt the call is ignored; an answer for a different id throws, so a stale
        // answer cannot settle a newer prompt.
        val request = confirmation.value ?: return
        require(request.id == transferId) { "identity prompt changed" }
        request.decision.complete(matches)
    }

    override suspend fun accept(transferId: String) = consent(transferId, true)

    override suspend fun reject(transferId: String) = consent(transferId, false)

    private suspend fun consent(id: String, accepted: Boolean) {
        // Ignored when nothing is pending. The pending transfer is matched by the id
        // TransferJob.incoming derives from manifest and sender, and any other id throws.
        val pending = incoming.value ?: return
        require(TransferJob.incoming(pending.manifest, pending.sender).id == id) { "incoming transfer changed" }
        if (accepted) pending.accept() else pending.reject()
    }

    /**
     * Serves one incoming connection. admission.receive gets two callbacks: one registers the job
     * when a request arrives, and the other hands the approved decision and the id captured by the
     * first to receiveDecision. A rejection marks the job rejected, a thrown failure goes to
     * failed and is rethrown, and the finally drops this call's running entry and wakes the send
     * loop.
     */
    suspend fun receive(connection: TrustedConnection) {
        ready()
        lock.withLock { check(!closing) { "transfer coordinator is closed" } }
        var id: String? = null
        // The calling coroutine's own job is stored in running, so stop and close cancel this
        // receive call itself.
        val operation = coroutineContext.job
        try {
            when (
                val consent = admission.receive(
                    connection,
                    ResumeRequestedReference(this),
                    { request ->
                        val sink = createSink(request.manifest, request.sender, request.destination)
                        val location = sink.location()
                        lock.withLock {
                            check(!closing) { "transfer coordinator is closed" }
                            // The id comes from manifest and sender, so reconnecting for the same
                            // transfer lands on the same record.
                            val fresh = TransferJob.incoming(request.manifest, request.sender)
                            id = fresh.id
                            val previous = records[fresh.id]
                            // A returning transfer must keep the same binding, and one that ended
                            // cancelled, rejected or failed cannot be revived under its old id.
                            check(previous == null || TransferBinding.of(previous.manifest) == TransferBinding.of(fresh.manifest)) { "incoming manifest changed" }
                            check(previous?.state !in setOf(TransferJobState.CANCELLED, TransferJobState.REJECTED, TransferJobState.FAILED)) { "terminal transfer requires a new id" }
                            // A paused job is resumed and then verified, and a connecting one is
                            // just verified; any other non-terminal state means it is already
                            // active and throws. No record, or any other terminal record, starts a
                            // fresh job.
                            val job = when {
                                previous?.terminal == false -> when (previous.state) {
                                    TransferJobState.PAUSED -> previous.transition(TransferJobEvent.Resume()).transition(TransferJobEvent.IdentityVerified(request.sender))
                                    TransferJobState.CONNECTING -> previous.transition(TransferJobEvent.IdentityVerified(request.sender))
                                    else -> error("incoming job is already active")
                                }
                                else -> fresh
                            }
                            records[fresh.id] = job
                            rowIds[fresh.id] = store.transfers.begin(request.manifest, request.sender, TransferDirection.RECEIVE, location).id
                            // Registers this call's coroutine and session; the finally removes the
                            // entry only while it still holds this coroutine.
                            running[fresh.id] = Running(operation, connection.session)
                            persist(records.getValue(fresh.id))
                            publish()
                        }
                    },
                    { approved -> receiveDecision(approved, id) },
                )
            ) {
                is TransferConsent.Accepted -> Unit
                is TransferConsent.Rejected -> id?.let { change(it, TransferJobEvent.Reject(consent.reason)) }
            }
        } catch (cause: Throwable) {
            // id is null when the failure came before registration, and then no job changes.
            id?.let { failed(it, cause) }
            throw cause
        } finally {
            // Drop the running entry only if it still belongs to this call.
            withContext(NonCancellable) { lock.withLock { id?.let { if (running[it]?.job === operation) running.remove(it) } } }
            wake.trySend(Unit)
        }
    }

    /**
     * Decides whether a remote peer may resume one of our sends: null admits, otherwise the
     * rejection is returned. Checks run in order, so closing wins over every other reason.
     */
    internal suspend fun resumeRequested(remote: DeviceIdentity, binding: TransferBinding): TransferRejection? {
        val decision = lock.withLock {
            val job = records[binding.transferId]
            val remotePeer = store.peerByKey(remote.staticPublic)
            val row = job?.let { rowIds[it.id]?.let { rowId -> store.transfers.get(rowId) } }
            when {
                // No resumes while closing.
                closing -> TransferRejection.BUSY
                job == null ->
                    TransferRejection.DECLINED
                // Only the device the send is bound to may resume it, and only while the job is
                // not terminal.
                job.direction != TransferDirection.SEND || job.peer != remote || job.terminal ->
                    TransferRejection.DECLINED
                job.id !in outgoing ->
                    TransferRejection.DECLINED
                TransferBinding.of(job.manifest) != binding || remotePeer == null ->
                    TransferRejection.DECLINED
                // The approval must date from the peer's current trust epoch; a send approved at
                // epoch 3 for a peer now at epoch 4 is declined.
                row == null || row.approval_epoch != remotePeer.trust_epoch ->
                    TransferRejection.DECLINED
                // Only network or background pauses may resume under an existing approval.
                job.state == TransferJobState.PAUSED ->
                    if (job.pauseReason !in setOf(TransferPauseReason.NETWORK, TransferPauseReason.BACKGROUND))
                        TransferRejection.DECLINED
                    else if (admission.busy && !running.containsKey(job.id)) TransferRejection.BUSY
                    else {
                        // An admitted paused send is marked resumed and its retry count cleared,
                        // so a later network loss gets a fresh two retries.
                        update(job.id, TransferJobEvent.Resume(automatic = true))
                        retries.remove(job.id)
                        null
                    }
                // Not paused: admitted unless the gate is busy with another transfer.
                admission.busy && !running.containsKey(job.id) -> TransferRejection.BUSY
                else -> {
                    retries.remove(job.id)
                    null
                }
            }
        }
        // Admitting a resume wakes the loop so the job can be picked up again.
        if (decision == null) wake.trySend(Unit)
        return decision
    }

    /**
     * Runs one send in a slot the loop reserved. The steps are: mark CONNECTING, preflight the
     * content, find a trusted peer or pair, begin the row, open and check the session, then let
     * admission run the exchange. Any failure goes to failed; the finally closes the session,
     * releases the slot and drops the running entry, so the loop's join returns only after
     * cleanup.
     */
    internal suspend fun send(id: String, slot: TransferAdmission.SendingSlot) {
        var opened: SecureSession? = null
        try {
            val snapshot = lock.withLock {
                // Only a QUEUED job moves to CONNECTING; a job already in CONNECTING keeps its
                // state.
                if (records.getValue(id).state == TransferJobState.QUEUED) {
                    update(id, TransferJobEvent.Connect)
                }
                outgoing.getValue(id)
            }
            val reader = TransferSource(snapshot.content, contentAccess)
            // Unreadable items are published under the job id, and failed turns
            // ContentPreflightFailed into SOURCE_CHANGED or ACCESS_REVOKED.
            val missing = reader.preflight()
            if (missing.isNotEmpty()) {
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
                // Begun after pairing, so a draft gets its first row once its peer is known;
                // rowIds takes the returned id.
                rowIds[id] = store.transfers.begin(
                    snapshot.content.manifest,
                    identity,
                    TransferDirection.SEND,
                    sources = snapshot.content.sources
                ).id
                update(id, TransferJobEvent.IdentityVerified(identity))
            }

            // Tries the stored target first, then the fallback endpoint if one exists.
            val session = open(peer, snapshot)
            opened = session
            // A session of any other protocol version is refused as needing an update, and the
            // finally still closes it.
            if (session.protocolVersion != TransferManifest.PROTOCOL_VERSION) throw DeviceUpdateRequired()
            // Storing the session lets stop and close shut it down.
            lock.withLock { running[id]?.session = session }

            // On approval the job is marked Accepted, TransferSender streams the content with
            // progress reported through ReportProgress, and finish records the report.
            val decision = admission.send(session, snapshot.content.manifest, slot) { approved ->
                change(id, TransferJobEvent.Accepted)
                finish(id, TransferSender.send(approved, reader, store, ReportProgress(this, id)))
            }
            // A rejection goes to declined, which may pause the job for a retry instead of
            // rejecting it.
            if (decision is TransferConsent.Rejected) declined(id, decision.reason)
        } catch (failure: Throwable) {
            failed(id, failure)
        } finally {
            opened?.close()
            slot.close()
            // NonCancellable: the entry is removed even when the job was cancelled.
            withContext(NonCancellable) {
                lock.withLock {
                    running.remove(id)
                }
            }
        }
    }

    // Falls back to a direct endpoint when the primary target is unreachable.
    private suspend fun open(peer: Peer, draft: Outgoing): SecureSession =
        try { connections.open(peer, draft.target) } catch (failure: DeviceUnavailable) {
            // Only DeviceUnavailable leads to the fallback; without a fallback the original
            // failure is rethrown.
            val endpoint = draft.fallback ?: throw failure
            connections.open(
                peer,
                ConnectionTarget.Direct(endpoint, peer.name, DiscoveryTxt.identityHint(DeviceIdentity(peer.static_public))),
            )
        }

    /**
     * Applies only while TRANSFERRING and passes persist=false, so progress changes the published
     * job without a Store write; the next persisted event saves the state.
     */
    internal suspend fun progress(id: String, progress: TransferProgress) = lock.withLock {
        if (records.getValue(id).state == TransferJobState.TRANSFERRING) update(id, TransferJobEvent.Progress(progress), false)
    }

    /**
     * A job still TRANSFERRING goes through VerifyContent before Finish; from any other state
     * Finish is applied directly.
     */
    internal suspend fun finish(id: String, report: TransferReport) = lock.withLock {
        if (records.getValue(id).state == TransferJobState.TRANSFERRING) update(id, TransferJobEvent.VerifyContent)
        update(id, TransferJobEvent.Finish(report.items))
    }

    /**
     * The locked wrapper around update for callers that do not hold lock.
     */
    internal suspend fun change(id: String, event: TransferJobEvent) = lock.withLock { update(id, event) }

    /**
     * The transition is computed first, so an event the job rejects changes nothing. Persisting
     * before the map is updated means a Store failure also leaves the in-memory record unchanged.
     */
    private fun update(id: String, event: TransferJobEvent, persist: Boolean = true) {
        val job = records.getValue(id).transition(event)
        if (persist) persist(job)
        records[id] = job
        publish()
    }

    /**
     * A job with a row updates it, and a job with neither row nor peer is a draft written through
     * draftState; a job with a peer but no row is not written.
     */
    private fun persist(job: TransferJob) {
        val row = rowIds[job.id]
        when {
            row != null -> store.transfers.state(row, job.state, job.pauseReason, job.rejection, job.failure)
            job.peer == null -> store.transfers.draftState(job)
        }
    }

    /**
     * Replaces the whole list, so collectors get a new snapshot on each change.
     */
    private fun publish() { snapshots.value = records.values.toList().asReversed() }

    // A busy peer on an already approved transfer pauses the job and is retried while fewer than two retries were made.
    private suspend fun declined(id: String, reason: TransferRejection) {
        var recover = false
        lock.withLock {
            // Approved means the row has an approval epoch; drafts without a row never count.
            // Example: a BUSY rejection on an approved job with one earlier retry pauses it and
            // schedules the second, while after two retries the job stays paused.
            val approved = rowIds[id]?.let { store.transfers.get(it).approval_epoch } != null
            val transient = reason == TransferRejection.BUSY && approved
            update(id, if (transient) TransferJobEvent.Pause(TransferPauseReason.NETWORK) else TransferJobEvent.Reject(reason))
            recover = transient && (retries[id] ?: 0) < 2
        }
        if (recover) retryLater(id)
    }

    /**
     * Runs under NonCancellable so a cancelled caller still records the outcome. A terminal or
     * paused job is only persisted again, so a pause or cancel that stop applied before cancelling
     * the coroutine is not overwritten by the resulting CancellationException.
     */
    private suspend fun failed(id: String, failure: Throwable) {
        withContext(NonCancellable) {
            val retry = lock.withLock {
                val current = records.getValue(id)
                if (current.terminal || current.state == TransferJobState.PAUSED) {
                    persist(current)
                    return@withLock false
                }
                // Cancellations are not reported as errors.
                if (failure !is CancellationException) error.value = failure
                val event = when (failure) {
                    is CancellationException -> TransferJobEvent.Cancel
                    is ContentPreflightFailed -> TransferJobEvent.Fail(when {
                        // One changed item is enough: with two missing items, one revoked and one
                        // changed, the failure is SOURCE_CHANGED.
                        failure.unavailable.any { it.reason == ContentAccessFailure.SOURCE_CHANGED } ->
                            TransferFailure.SOURCE_CHANGED
                        else -> TransferFailure.ACCESS_REVOKED
                    })
                    is DeviceIdentityChanged,
                    is TrustRevoked -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
                    is PairingVerificationFailed -> TransferJobEvent.Fail(
                        if (failure.reason == PairingVerificationFailure.TIMED_OUT) TransferFailure.TIMED_OUT
                        else TransferFailure.IDENTITY_MISMATCH,
                    )
                    is ProtocolViolation -> TransferJobEvent.Fail(TransferFailure.PROTOCOL_ERROR)
                    is TransferCancelled -> TransferJobEvent.Cancel
                    is TransportException -> TransferJobEvent.Pause(TransferPauseReason.NETWORK)
                    is TransferStorageException -> TransferJobEvent.Fail(failure.reason)
                    else -> TransferJobEvent.Fail(TransferFailure.IO_ERROR)
                }
                update(id, event)
                // Sends paused by a lost network are retried automatically a limited number of times.
                event is TransferJobEvent.Pause &&
                    event.reason == TransferPauseReason.NETWORK &&
                    current.direction == TransferDirection.SEND &&
                    (retries[id] ?: 0) < 2
            }
            // Scheduled outside lock; retryLater only launches a coroutine and returns.
            if (retry) retryLater(id)
        }
    }

    /**
     * The attempt number is stored before the delay, so the first retry waits 750 ms and the
     * second 1500 ms. After the wait the job resumes only if its pause reason is still NETWORK, so
     * a user pause in the meantime is kept, and the loop is woken either way.
     */
    private fun retryLater(id: String) {
        runtime.launch {
            val attempt = lock.withLock { ((retries[id] ?: 0) + 1).also { retries[id] = it } }
            // Back off longer with each attempt.
            delay(750L * attempt)
            lock.withLock {
                val current = records.getValue(id)
                if (current.pauseReason == TransferPauseReason.NETWORK) {
                    update(id, TransferJobEvent.Resume(automatic = true))
                }
            }
            wake.trySend(Unit)
        }
    }

    override suspend fun pause(transferId: String) =
        stop(transferId, TransferJobEvent.Pause(TransferPauseReason.USER))

    suspend fun pauseForBackground(transferId: String) =
        stop(transferId, TransferJobEvent.Pause(TransferPauseReason.BACKGROUND))

    override suspend fun cancel(transferId: String) =
        stop(transferId, TransferJobEvent.Cancel)

    /**
     * Terminal jobs are left alone, and an unknown id throws from getValue. The event is applied
     * first. Then a cancel notifies the peer, the session is closed, the coroutine and any pending
     * resume request are cancelled and joined, and the state is persisted again. A cancelled
     * receive finally lets its sink clean up.
     */
    private suspend fun stop(id: String, event: TransferJobEvent) {
        withContext(Dispatchers.Default) {
            ready()
            val operation = lock.withLock {
                if (records.getValue(id).terminal) return@withContext
                update(id, event)
                running[id]
            }

            // The peer is told before the session is closed below.
            if (event == TransferJobEvent.Cancel && operation != null) {
                // Tell the peer about the cancellation while the session is still open.
                operation.session?.let {
                    val manifest = lock.withLock { records.getValue(id).manifest }
                    notifyCancellation(it, manifest)
                }
            }
            // The join returns only after the cancelled coroutine's own failure handling has run.
            operation?.session?.close()
            operation?.job?.cancelAndJoin()
            lock.withLock { resumeRequests[id] }?.cancelAndJoin()

            // failed leaves the state stop applied, and this write stores it even when no
            // coroutine was running.
            lock.withLock { persist(records.getValue(id)) }
            // A pause only wakes the loop; a cancel goes on to destination cleanup.
            if (event != TransferJobEvent.Cancel) {
                wake.trySend(Unit)
                return@withContext
            }

            val job = lock.withLock { records.getValue(id) }
            val rowId = lock.withLock { rowIds[id] }
            val row = rowId?.let { store.transfers.get(it) }
            // A cancelled receive lets its sink clean up the destination.
            if (
                job.direction == TransferDirection.RECEIVE &&
                row?.destination_root != null
            ) {
                // The sink is rebuilt from manifest, peer and stored destination root; a receive
                // job carries its sender as peer, which checkNotNull asserts.
                val sink =
                    createSink(
                        job.manifest,
                        checkNotNull(job.peer),
                        row.destination_root,
                    )
                sink.cancel()
            }
            wake.trySend(Unit)
        }
    }

    private suspend fun notifyCancellation(session: SecureSession, manifest: TransferManifest) {
        // Runs to the end even when the caller is being cancelled.
        withContext(NonCancellable) {
            NotifyCancellation(session, manifest, this@DefaultTransferCoordinator)()
        }
    }

    override suspend fun resume(transferId: String) {
        resume(transferId, automatic = false)
    }

    /**
     * Only PAUSED jobs resume, and other states return silently. A receive needs receiving enabled
     * and then asks the sender to resume through requestResume, which is awaited so the caller
     * sees its outcome. A send is just marked resumed, and the loop picks it up after the wake.
     */
    private suspend fun resume(transferId: String, automatic: Boolean) = withContext(Dispatchers.Default) {
        ready()
        val request = lock.withLock {
            if (closing) throw IllegalStateException("transfer coordinator is closed")
            val record = records.getValue(transferId)
            if (record.state != TransferJobState.PAUSED) return@withContext
            if (record.direction == TransferDirection.RECEIVE && !receivingEnabled) {
                throw TransferResumeRejected(TransferRejection.RECEIVING_DISABLED)
            }
            update(transferId, TransferJobEvent.Resume(automatic))
            retries.remove(transferId)
            if (record.direction == TransferDirection.RECEIVE) {
                // Created lazily under lock so resumeRequests holds the entry before the request
                // runs; it starts after the lock is released because requestResume takes lock.
                runtime.async(start = CoroutineStart.LAZY) { requestResume(record) }.also { resumeRequests[transferId] = it }
            } else {
                null
            }
        }
        wake.trySend(Unit)
        request?.let {
            it.start()
            it.await()
        }
    }

    /**
     * Runs under NonCancellable, so the checkpoint and the following close finish even if the
     * caller is cancelled. A job earns a permission only if it is not terminal, not paused by the
     * user or a process restart, has a peer, a stored peer and a row, and its approval epoch
     * equals the peer's trust epoch. The snapshot records the local identity.
     */
    suspend fun checkpointForBackground(): BackgroundTransferSnapshot = withContext(NonCancellable) {
        ready()
        val snapshot = lock.withLock {
            if (closing) throw IllegalStateException("transfer coordinator is closed")
            // Set before the snapshot is built, so nothing new is admitted between collecting
            // permissions and shutting down.
            closing = true
            val permissions = records.values.mapNotNull { job ->
                if (job.terminal || job.pauseReason in setOf(TransferPauseReason.USER, TransferPauseReason.PROCESS_RESTART)) {
                    return@mapNotNull null
                }
                val peer = job.peer ?: return@mapNotNull null
                val peerRow = store.peerByKey(peer.staticPublic) ?: return@mapNotNull null
                val rowId = rowIds[job.id] ?: return@mapNotNull null
                val transfer = store.transfers.get(rowId) ?: return@mapNotNull null
                if (transfer.approval_epoch != peerRow.trust_epoch) return@mapNotNull null
                BackgroundTransferPermission(job.id, peer, TransferBinding.of(job.manifest), peerRow.trust_epoch)
            }
            BackgroundTransferSnapshot(
                DeviceIdentity(store.identity { X25519.keyPair() }.publicKey),
                permissions,
            )
        }
        close()
        snapshot
    }

    /**
     * Reverses a checkpoint: the snapshot must carry this device's identity. A permission is
     * honoured only if its job is paused but not by the user, has the same peer and binding, both
     * epochs still equal the recorded trust epoch, and, for a receive, receiving is enabled. Each
     * honoured job is re-marked as a background pause and resumed in its own coroutine; failures
     * other than cancellation go to lastError.
     */
    suspend fun resumeBackground(snapshot: BackgroundTransferSnapshot) {
        ready()
        val resumed = lock.withLock {
            if (closing) throw IllegalStateException("transfer coordinator is closed")
            require(snapshot.identity == DeviceIdentity(store.identity { X25519.keyPair() }.publicKey)) {
                "background snapshot belongs to another device"
            }
            snapshot.permissions.mapNotNull { permission ->
                val record = records[permission.id] ?: return@mapNotNull null
                if (
                    record.state != TransferJobState.PAUSED ||
                    record.pauseReason == TransferPauseReason.USER ||
                    record.peer != permission.peer ||
                    TransferBinding.of(record.manifest) != permission.binding
                ) {
                    return@mapNotNull null
                }
                val peer = store.peerByKey(permission.peer.staticPublic) ?: return@mapNotNull null
                val rowId = rowIds[record.id] ?: return@mapNotNull null
                val transfer = store.transfers.get(rowId) ?: return@mapNotNull null
                if (
                    peer.trust_epoch != permission.trustEpoch ||
                    transfer.approval_epoch != permission.trustEpoch ||
                    (record.direction == TransferDirection.RECEIVE && !receivingEnabled)
                ) {
                    return@mapNotNull null
                }
                update(record.id, TransferJobEvent.Pause(TransferPauseReason.BACKGROUND))
                record.id
            }
        }
        resumed.forEach { id ->
            runtime.launch {
                try {
                    resume(id, automatic = true)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (failure: Exception) {
                    error.value = failure
                }
            }
        }
    }

    /**
     * Asks the sender to resume, bounded by 30 s. If the job is still CONNECTING and no connection
     * has taken it over, DeviceUnavailable, TrustRevoked and DeviceIdentityChanged fail it with
     * IDENTITY_MISMATCH, and anything else pauses it for NETWORK. A timeout is a
     * CancellationException, so it pauses without being recorded in lastError. The failure is
     * always rethrown.
     */
    private suspend fun requestResume(job: TransferJob) {
        val operation = coroutineContext.job
        try {
            withTimeout(30_000L) {
                requestResumeJobs(job)
            }
        } catch (failure: Throwable) {
            withContext(NonCancellable) {
                lock.withLock {
                    val record = records.getValue(job.id)
                    // If the sender already reconnected and receive registered the job, this
                    // request's failure leaves the live transfer untouched.
                    if (record.state == TransferJobState.CONNECTING && job.id !in running) {
                        if (failure !is CancellationException) error.value = failure
                        val event = when (failure) {
                            is DeviceUnavailable -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
                            is TrustRevoked -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
                            is DeviceIdentityChanged -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
                            else -> TransferJobEvent.Pause(TransferPauseReason.NETWORK)
                        }
                        update(job.id, event)
                    }
                }
            }
            throw failure
        } finally {
            withContext(NonCancellable) {
                lock.withLock {
                    // Only drop the pending request if it still belongs to this attempt.
                    if (resumeRequests[job.id] === operation) resumeRequests.remove(job.id)
                }
            }
        }
    }

    /**
     * Runs under NonCancellable. It pauses every live, unpaused job for BACKGROUND, disables
     * receiving, refuses any open prompt, closes sessions and cancels running coroutines. The
     * finally cancels root even if an earlier step threw.
     */
    suspend fun close() {
        withContext(NonCancellable) {
            try {
                ready()
                val local: Map<String, Running>
                lock.withLock {
                    closing = true
                    records.toMap().forEach { (id, job) ->
                        if (!job.terminal && job.state != TransferJobState.PAUSED) {
                            update(id, TransferJobEvent.Pause(TransferPauseReason.BACKGROUND))
                        }
                    }
                    // running is copied and the lock released before joining, because cancelled
                    // coroutines take lock in their own cleanup.
                    local = running.toMap()
                }
                admission.receivingEnabled = false
                // Completing with false makes a waiting compare return false, so pairing does not
                // stall on the prompt.
                confirmation.value?.decision?.complete(false)
                local.values.forEach {
                    it.session?.close()
                    it.job.cancelAndJoin()
                }
            } finally {
                root.cancelAndJoin()
            }
        }
    }

    /**
     * Checks that the peer is still stored and that the approval is current, opens a session, and
     * sends the resume request. It then suspends until the published jobs satisfy anyJobResumable
     * for this job; requestResume's timeout bounds that wait.
     */
    private suspend fun requestResumeJobs(job: TransferJob): List<TransferJob> {
        val peer = checkNotNull(job.peer)
        val counterpart =
            store.peerByKey(peer.staticPublic)
                ?: throw TrustRevoked()
        /* Resume only proceeds while the stored approval still matches the peer's current trust epoch;
         * otherwise it is rejected before any connection is attempted. */
        val rowId = lock.withLock { rowIds[job.id] }
        val resumeRow = rowId?.let(store.transfers::get)
        if (resumeRow?.approval_epoch != counterpart.trust_epoch) {
            throw TransferResumeRejected(TransferRejection.DECLINED)
        }
        /* Try the discovery endpoint first, then the last known direct endpoint. */
        val session =
            try {
                // DeviceUnavailable from discovery falls back to a direct connection only when
                // both last_host and last_port are stored; otherwise the original failure is
                // rethrown.
                connections.open(counterpart, ConnectionTarget.Nearby("mdns:${DiscoveryTxt.identityHint(peer)}"))
            } catch (unavailable: DeviceUnavailable) {
                val host =
                    counterpart.last_host ?: throw unavailable
                val port =
                    counterpart.last_port ?: throw unavailable
                connections.open(
                    counterpart,
                    ConnectionTarget.Direct(
                        DeviceEndpoint(host, port.toInt()),
                        counterpart.name,
                        DiscoveryTxt.identityHint(peer),
                    ),
                )
            }
        admission.requestResume(session, TransferBinding.of(job.manifest))
        return jobs.first { anyJobResumable(it, job) }
    }
}
