/*
 * Tests LogicalFraming, which splits a message into parts that an Assembler joins again. The first
 * part opens with a 4-byte big-endian declared length. The assembler returns null for each
 * incomplete part and the whole message once that length is reached, then expects a fresh header.
 * Malformed or oversized input throws WireException carrying an ErrorCode.
 */
package com.fenlefen.minedrop.wire

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LogicalFramingTest {
    @Test
    fun largeMessageIsSplitAndReassembled() {
        val payload = ByteArray(200_000) { (it % 251).toByte() }
        val parts = LogicalFraming.split(payload)
        // The four sizes add to 200_004: the 200_000 payload bytes plus the 4-byte header in the
        // first part, with at most 65_519 bytes in any part.
        assertEquals(listOf(65_519, 65_519, 65_519, 3_447), parts.map { it.size })
        val assembler = LogicalFraming.Assembler()
        parts.dropLast(1).forEach { assertNull(assembler.feed(it)) }
        assertArrayEquals(payload, assembler.feed(parts.last()))
        // the assembler starts over with the next message, an empty one included
        assertArrayEquals(ByteArray(0), assembler.feed(LogicalFraming.split(ByteArray(0)).single()))
    }

    @Test
    fun lengthsOutsideTheBoundsAreRefused() {
        val tooLarge = assertThrows(WireException::class.java) { LogicalFraming.split(ByteArray(LogicalFraming.MAX_MESSAGE_SIZE + 1)) }
        assertEquals(ErrorCode.TOO_LARGE, tooLarge.code)
        val header = LogicalFraming.MAX_MESSAGE_SIZE + 1
        // A bare header declaring one byte over the limit, so the assembler refuses it from the
        // length alone.
        val declared = byteArrayOf((header ushr 24).toByte(), (header ushr 16).toByte(), (header ushr 8).toByte(), header.toByte(), 0)
        assertEquals(ErrorCode.TOO_LARGE, assertThrows(WireException::class.java) { LogicalFraming.Assembler().feed(declared) }.code)
        // a part that overruns its declared length, an empty part, a first part without its header
        val assembler = LogicalFraming.Assembler()
        // This header declares 3 bytes and carries 1, so only 2 remain and the next 3-byte part
        // overruns.
        assertNull(assembler.feed(byteArrayOf(0, 0, 0, 3, 1)))
        assertEquals(ErrorCode.PROTOCOL_ERROR, assertThrows(WireException::class.java) { assembler.feed(byteArrayOf(1, 2, 3)) }.code)
        assertThrows(WireException::class.java) { LogicalFraming.Assembler().feed(ByteArray(0)) }
        assertThrows(WireException::class.java) { LogicalFraming.Assembler().feed(byteArrayOf(0, 0)) }
        assertThrows(WireException::class.java) { LogicalFraming.Assembler().feed(byteArrayOf(0, 0, 0, 1, 1, 2)) }
    }
}
