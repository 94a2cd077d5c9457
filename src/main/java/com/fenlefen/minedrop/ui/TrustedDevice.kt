package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.DeviceIdentity

/** Dispositivo confiável com seu nome de exibição. */
data class TrustedDevice(
    val identity: DeviceIdentity,
    val name: String,
)
