/*
 * Holds one background permission: the peer, the approved manifest binding and a trust epoch
 * value.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.wire.TransferBinding

data class BackgroundTransferPermission(
    val id: String,
    val peer: DeviceIdentity,
    val binding: TransferBinding,
    val trustEpoch: Long,
)
