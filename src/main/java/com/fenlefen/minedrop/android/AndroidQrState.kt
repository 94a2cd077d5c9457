/*
 * Pairs the current QR mode with an optional error text, default null.
 */
package com.fenlefen.minedrop.android

internal data class AndroidQrState(
    val mode: AndroidQrMode,
    val error: String? = null,
)
