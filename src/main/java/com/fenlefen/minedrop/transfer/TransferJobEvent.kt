/*
 * Defines the events that drive a transfer job. Each is either a singleton object or a data class
 * carrying a payload: a verified identity, a rejection reason, progress, a pause reason, a resume
 * flag, per-item results or a failure.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity

sealed interface TransferJobEvent {
    data object Queue : TransferJobEvent
    data object Connect : TransferJobEvent
    data class IdentityVerified(val identity: DeviceIdentity) : TransferJobEvent
    data object VerifyContent : TransferJobEvent
    data object VerificationRequired : TransferJobEvent
    data object Accepted : TransferJobEvent
    data class Reject(val reason: TransferRejection) : TransferJobEvent
    data class Progress(val progress: TransferProgress) : TransferJobEvent
    data class Pause(val reason: TransferPauseReason) : TransferJobEvent
    /**
     * automatic defaults to false, so Resume() with no argument means a non-automatic resume.
     */
    data class Resume(val automatic: Boolean = false) : TransferJobEvent
    data class Finish(val results: List<TransferItemResult>) : TransferJobEvent
    data class Fail(val reason: TransferFailure) : TransferJobEvent
    data object Cancel : TransferJobEvent
}
