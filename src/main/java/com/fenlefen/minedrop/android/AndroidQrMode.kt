/*
 * Chooses between showing a QR code and scanning one.
 */
package com.fenlefen.minedrop.android

internal enum class AndroidQrMode { SHOW, SCAN }
