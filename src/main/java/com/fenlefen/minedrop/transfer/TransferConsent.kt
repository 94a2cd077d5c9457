/*
 * A sealed result for a transfer request: either accepted, or rejected with a TransferRejection
 * reason.
 */
package com.fenlefen.minedrop.transfer

sealed interface TransferConsent {
    data object Accepted : TransferConsent
    data class Rejected(val reason: TransferRejection) : TransferConsent
}
