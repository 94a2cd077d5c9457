package com.fenlefen.minedrop.transfer

/**
 * Sends one queued candidate through the sending slot it was admitted with.
 */
internal class SendCandidate(
    private val coordinator: DefaultTransferCoordinator,
    private val id: String,
    private val slot: TransferAdmission.SendingSlot,
) {
    suspend operator fun invoke() {
        // Uses the slot exactly as admitted; nothing here acquires or releases it.
        coordinator.send(id, slot)
    }
}
