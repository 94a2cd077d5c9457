/*
 * Hands an already trusted connection to the coordinator's receive routine and suspends until it
 * returns.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator

internal suspend fun DefaultTransferCoordinator.receiveTrustedConnection(connection: TrustedConnection) {
    receive(connection)
}
