package com.fenlefen.minedrop.session

/** Encodes the first 80 bits of the handshake hash as 16 base32 characters in groups of four. */
fun verificationCode(handshakeHash: ByteArray): String {
    require(handshakeHash.size == 64) { "expected BLAKE2b handshake hash" }
    // 32 symbols; I, L, O and U are left out.
    val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    var buffer = 0
    var bits = 0
    val bytes = StringBuilder()
    // 10 bytes give 80 bits, exactly 16 five-bit symbols, none left over.
    for (index in 0 until 10) {
        buffer = (buffer shl 8) or (handshakeHash[index].toInt() and 0xFF)
        bits += 8
        while (bits >= 5) {
            bits -= 5
            bytes.append(alphabet[(buffer ushr bits) and 31])
        }
    }
    return bytes.toString().chunked(4).joinToString("-")
}
