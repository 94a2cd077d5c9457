package com.fenlefen.minedrop.transfer

/**
 * Returns without touching the transfer, so no decision is made here.
 */
internal class IncomingTransferHandler {
    /** Default handler: ignores the transfer. */
    suspend operator fun invoke(transfer: IncomingTransfer) = Unit
}
