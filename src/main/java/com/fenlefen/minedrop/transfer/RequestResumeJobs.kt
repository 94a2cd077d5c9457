package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceUnavailable
import com.fenlefen.minedrop.session.TrustRevoked
import com.fenlefen.minedrop.wire.TransferBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

internal suspend fun DefaultTransferCoordinator.requestResumeJobs(job: TransferJob): List<TransferJob> {
    val peer = checkNotNull(job.peer)
    val counterpart =
        store.peerByKey(peer.staticPublic)
            ?: throw TrustRevoked()
    /* Resume only proceeds while the stored approval still matches the peer's current trust epoch;
     * otherwise it is rejected before any connection is attempted. */
    val rowId = lock.withLock { rowIds[job.id] }
    val resumeRow = rowId?.let(store.transfers::get)
    // A missing row id or stored row also fails this check, so the resume is declined.
    if (resumeRow?.approval_epoch != counterpart.trust_epoch.toLong()) {
        throw TransferResumeRejected(TransferRejection.DECLINED)
    }
    /* Try the discovery endpoint first, then the last known direct endpoint. */
    val session =
        try {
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
    // Suspends until a jobs snapshot shows this job in a state other than CONNECTING.
    return jobs.first { anyJobResumable(it, job) }
}
