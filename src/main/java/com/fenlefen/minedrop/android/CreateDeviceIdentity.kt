/*
 * Builds a device identity holding only the public key of the store's identity key pair.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store

internal suspend fun createDeviceIdentity(opened: Store): DeviceIdentity {
    val keys = opened.identity { X25519.keyPair() }
    return DeviceIdentity(keys.publicKey)
}
