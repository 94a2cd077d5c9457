package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.wire.TransferBinding

/**
 * Suspending reference to the coordinator's [DefaultTransferCoordinator.resumeRequested], used as
 * the decision callback when a peer asks to resume a transfer.
 */
internal class ResumeRequestedReference(
    private val coordinator: DefaultTransferCoordinator,
) : suspend (DeviceIdentity, TransferBinding) -> TransferRejection? {
    /**
     * Lets the coordinator stand in for a suspending (peer, binding) callback, returning its
     * rejection unchanged.
     */
    override suspend fun invoke(peer: DeviceIdentity, binding: TransferBinding): TransferRejection? =
        coordinator.resumeRequested(peer, binding)
}
