/*
 * Lists the twelve states a transfer job can take, from DRAFT to CANCELLED.
 */
package com.fenlefen.minedrop.transfer

enum class TransferJobState {
    DRAFT,
    QUEUED,
    CONNECTING,
    AWAITING_VERIFICATION,
    AWAITING_ACCEPTANCE,
    TRANSFERRING,
    VERIFYING,
    PAUSED,
    COMPLETED,
    REJECTED,
    FAILED,
    CANCELLED
}
