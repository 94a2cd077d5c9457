/*
 * Opens the store rooted at the controller's state directory.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.openStore

internal suspend fun openControllerStore(controller: AndroidTransferController): Store =
    openStore(controller.stateDirectory)
