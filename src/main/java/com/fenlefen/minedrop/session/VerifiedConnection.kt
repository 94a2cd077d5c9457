package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceIdentity

/**
 * A verified connection: an encrypted [session] whose remote is
 * [remoteIdentity].
 */
class VerifiedConnection(val session: SecureSession, val remoteIdentity: DeviceIdentity)
