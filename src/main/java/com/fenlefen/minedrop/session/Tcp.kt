package com.fenlefen.minedrop.session

// Rejects an offset/length pair that does not fit inside the buffer.
@Throws(TransportException::class)
internal fun checkBuffer(buf: ByteArray, off: Int, len: Int) {
    // Comparing against buf.size - len avoids the Int overflow that off + len could hit.
    if (off < 0 || len < 0 || off > buf.size - len) throw TransportException("invalid TCP buffer range")
}

internal fun checkTimeout(ms: Long) {
    // The upper bound keeps the value convertible to Int without loss.
    if (ms < 1 || ms > Int.MAX_VALUE.toLong()) throw TransportException("invalid TCP timeout")
}
