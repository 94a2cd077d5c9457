/*
 * Packs non-negative indices into a bitmap, index i being bit i%8 of byte i/8, and queries
 * membership or the highest set index.
 */
package com.fenlefen.minedrop.transfer

object ChunkBitmap {
    fun contains(bitmap: ByteArray, index: Int): Boolean {
        return index >= 0 && index / 8 < bitmap.size &&
            (bitmap[index / 8].toInt() and (1 shl (index % 8))) != 0
    }

    fun highest(bitmap: ByteArray): Long {
        for (byte in bitmap.indices.reversed()) {
            val value = bitmap[byte].toInt() and 0xFF
            // Byte 2 holding 0x05 has top bit 2, giving 18.
            if (value != 0) return byte * 8L + (31 - Integer.numberOfLeadingZeros(value))
        }
        // An empty array, or one with no bit set, gives -1.
        return -1
    }

    fun encode(indices: Set<Int>): ByteArray {
        val size = (indices.maxOrNull() ?: return ByteArray(0)) / 8 + 1
        return ByteArray(size).also { bitmap ->
            indices.forEach { index -> bitmap[index / 8] = (bitmap[index / 8].toInt() or (1 shl (index % 8))).toByte() }
        }
    }
}
