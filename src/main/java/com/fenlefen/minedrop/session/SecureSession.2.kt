package com.fenlefen.minedrop.session

// Reads a Noise message framed by a 2-byte big-endian length. If
// `rejectEmptyReply` is set, EOF before any byte of the length is surfaced as
// HandshakeRejected.
suspend fun readNoiseMessage(socket: TcpSocket, rejectEmptyReply: Boolean = false): ByteArray {
    val len = ByteArray(2)
    try {
        socket.readFully(len)
    } catch (e: EndOfStream) {
        if (rejectEmptyReply && e.bytesRead == 0) throw HandshakeRejected(e)
        throw e
    }
    // Big-endian decode masks each byte to 0..255, so bytes 0x01, 0x2C give a length of 300.
    val n = ((len[0].toInt() and 0xFF) shl 8) or (len[1].toInt() and 0xFF)
    // A zero length is refused, so the result is never an empty array.
    if (n == 0) throw TransportException("empty Noise frame")
    val msg = ByteArray(n)
    socket.readFully(msg)
    return msg
}

suspend fun writeNoiseMessage(socket: TcpSocket, msg: ByteArray) {
    // The two-byte length prefix caps a frame at 65535 bytes.
    if (msg.size !in 1..65535) throw TransportException("invalid Noise frame size")
    socket.writeFully(byteArrayOf((msg.size ushr 8).toByte(), msg.size.toByte()))
    socket.writeFully(msg)
}
