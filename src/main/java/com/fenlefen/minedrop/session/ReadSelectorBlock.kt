package com.fenlefen.minedrop.session

internal class ReadSelectorBlock(
    private val socket: TcpSocket,
    private val listener: Listener,
) {
    suspend operator fun invoke(): Int {
        socket.readTimeout = listener.config.handshakeMs
        val b = ByteArray(1)
        socket.readFully(b)
        // Signed conversion: byte 0xFF gives selector -1, not 255.
        return b[0].toInt()
    }
}
