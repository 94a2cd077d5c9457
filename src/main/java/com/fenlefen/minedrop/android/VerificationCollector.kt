/*
 * Shows the coordinator's pending identity confirmation as an identity prompt in the controller's
 * state, and clears the prompt on null.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.transfer.IdentityConfirmation
import com.fenlefen.minedrop.ui.IdentityPrompt
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class VerificationCollector(
    private val controller: AndroidTransferController,
) : FlowCollector<IdentityConfirmation?> {
    override suspend fun emit(value: IdentityConfirmation?) {
        // Only the id, device name and challenge code are carried into the prompt.
        controller.mutable.update { state ->
            state.copy(identity = value?.let { IdentityPrompt(it.id, it.deviceName, it.challenge.code) })
        }
    }
}
