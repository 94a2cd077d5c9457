package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.session.SecureSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

internal class DefaultTransferCoordinator(
    private val localIdentityRepository: LocalIdentityRepository,
    private val pairingRepository: PairingRepository,
    private val contentResolver: ContentResolver,
    private val controlChannelClient: ControlChannelClient,
) : TransferCoordinator {

    /**
     * No replay, so events emitted while nothing collects are lost; up to 32 can queue for slow
     * collectors before emit suspends and tryEmit fails.
     */
    private val mutableEvents = MutableSharedFlow<TransferEvent>(extraBufferCapacity = 32)
    /**
     * Starts IDLE; collectors see only the latest state, and setting an equal value emits nothing.
     */
    private val mutableState = MutableStateFlow<TransferState>(TransferState.IDLE)

    // Details of a transfer waiting to be sent; fallback is an optional endpoint to try.
    private class Outgoing(
        val content: SelectedContent,
        val target: ConnectionTarget,
        val name: String,
        val fallback: DeviceEndpoint? = null,
    )

    // A transfer in progress: its job and, once established, its secure session.
    private class Running(
        val job: Job,
        var session: SecureSession? = null,
    )

    /**
     * Value equality; targetId may be null.
     */
    private data class ConnectedReceiveTarget(
        val targetId: String?,
        val endpoint: DeviceEndpoint,
    )
}
