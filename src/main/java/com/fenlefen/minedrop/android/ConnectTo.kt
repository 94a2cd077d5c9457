/*
 * Parses an address and stores the resulting target as the selected device in the controller's
 * state.
 */
package com.fenlefen.minedrop.android

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.ui.SelectedDevice
import kotlinx.coroutines.flow.update

internal fun AndroidTransferController.connectTo(address: String) {
    val target = ConnectionTarget.parse(address)
    if (target is ConnectionTarget.LegacyQr) throw DeviceUpdateRequired()
    mutable.update {
        // Only a Direct target supplies its own name, and any other kind gets the fixed fallback
        // label.
        it.copy(selectedDevice = SelectedDevice((target as? ConnectionTarget.Direct)?.name ?: "Cihaz", target))
    }
}
