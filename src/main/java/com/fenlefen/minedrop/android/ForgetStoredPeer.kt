/*
 * Asks the store to forget a peer identity and returns whatever Boolean the store reports.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store

internal fun forgetStoredPeer(store: Store, identity: DeviceIdentity): Boolean =
    store.forgetPeer(identity)
