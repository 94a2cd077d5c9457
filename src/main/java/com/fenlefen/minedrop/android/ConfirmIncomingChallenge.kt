/*
 * Resolves a challenge's remote device name through the controller and opened store, then compares
 * the incoming challenge against it.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.session.PairingChallenge
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator

internal suspend fun DefaultTransferCoordinator.confirmIncomingChallenge(
    challenge: PairingChallenge,
    controller: AndroidTransferController,
    opened: Store,
): Boolean {
    val name = controller.deviceName(challenge.remoteIdentity, opened)
    // Returns compareIncoming's answer unchanged.
    return compareIncoming(challenge, name)
}
