/*
 * A host and port for reaching a device, checked when constructed.
 */
package com.fenlefen.minedrop.device

data class DeviceEndpoint(
    val host: String,
    val port: Int
) {
    init {
        // Rejects hosts that contain whitespace or NUL characters.
        require(host.isNotBlank() && host.none { it.isWhitespace() || it == '\u0000' }) { "invalid device host" }
        require(port in 1..65_535) { "invalid device port" }
    }
}
