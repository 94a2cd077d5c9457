/*
 * Lists the four reasons a transfer can be paused.
 */
package com.fenlefen.minedrop.transfer

enum class TransferPauseReason {
    USER,
    BACKGROUND,
    NETWORK,
    PROCESS_RESTART
}
