/*
 * Bundles a code string with a remote DeviceIdentity as read-only properties.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceIdentity

/** Evidence for one active authentication attempt. */
public class PairingChallenge(
  public val code: String,
  public val remoteIdentity: DeviceIdentity,
) {
  /**
   * Leaves the code out of the text.
   */
  override fun toString(): String = "PairingChallenge(remote=$remoteIdentity)"
}
