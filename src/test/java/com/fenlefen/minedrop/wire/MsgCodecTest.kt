/*
 * Tests MsgCodec, which turns each wire message into bytes and back: a leading type byte followed
 * by a CBOR body. The first test encodes a sample of every message family and expects an equal
 * value back. The second feeds hand-built or altered bytes and expects WireException. The error
 * code is PROTOCOL_ERROR for malformed input and TOO_LARGE when the encoded size passes the
 * framing limit.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferFailure
import com.fenlefen.minedrop.transfer.TransferItemResult
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferManifest
import com.fenlefen.minedrop.transfer.TransferRejection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MsgCodecTest {
    private val manifest = TransferManifest(
        "t1",
        listOf("d", "n"),
        listOf(
            TransferEntry("d", "Photos", TransferContentKind.FOLDER, 0),
            TransferEntry("p", "Photos/a.jpg", TransferContentKind.PHOTO, 3, "image/jpeg"),
            TransferEntry("n", "note.txt", TransferContentKind.TEXT, null),
        ),
    )
    /**
     * The transfer control messages below all carry this one binding, so they refer to the same
     * request.
     */
    private val binding = TransferBinding.of(manifest)
    /**
     * A 64-character hex string, as a 32-byte digest would print.
     */
    private val digest = "ab".repeat(32)

    private fun rejected(bytes: ByteArray): ErrorCode =
        assertThrows(WireException::class.java) { MsgCodec.decode(bytes) }.code

    @Test
    fun everyMessageFamilyRoundTrips() {
        // Enum values are taken with entries.first() and entries.last(), so the samples do not
        // depend on particular names.
        val messages = listOf(
            // session and pairing
            Hello(listOf(1, 2)), HelloAck(2), PairRequest(ByteArray(32) { 1 }, "Ayşe"), PairAccept(ByteArray(32) { 2 }, "Pc"),
            KeepAlive, Bye, Error(ErrorCode.NO_COMMON_VERSION, "v"), Error(ErrorCode.TOO_LARGE),
            // legacy assets
            Offer(listOf(AssetMeta("k", "a.jpg", 10, 1, null), AssetMeta("l", "b.mp4", null, 2, "g"))),
            OfferReply(listOf(Decision("k", DecisionKind.entries.first(), byteArrayOf(1, 0)), Decision("l", DecisionKind.entries.last()))),
            Chunk("k", 3, ByteArray(70_000) { it.toByte() }, ByteArray(32) { 9 }),
            AssetEnd("k", 10, 1, ByteArray(32)), AssetAbort("k"), AssetResult("k", AssetStatus.entries.first()),
            // transfer control
            TransferRequest(manifest), TransferAccepted(binding), TransferRejected(binding, TransferRejection.RECEIVING_DISABLED),
            TransferCancel(binding), TransferResumeRequest(binding), TransferResumeReply(binding), TransferResumeReply(binding, TransferRejection.BUSY),
            TransferReady(binding, listOf(TransferEntryState("p", listOf(TransferChunkCheckpoint(0, 3, digest))))),
            TransferFinished(binding, listOf(TransferItemResult("p", TransferItemStatus.VERIFIED, 3, "Photos/a.jpg"), TransferItemResult("n", TransferItemStatus.FAILED, 0, failure = TransferFailure.CORRUPT))),
            TransferEntryAbort("p", TransferFailure.SOURCE_CHANGED),
        )
        for (message in messages) assertEquals(message, MsgCodec.decode(MsgCodec.encode(message)))
        // the binding digests the encoded request: another manifest gives another binding
        assertNotEquals(binding.manifestDigest, TransferBinding.of(TransferManifest("t1", listOf("n"), listOf(manifest.entries[2]))).manifestDigest)
    }

    @Test
    fun malformedInputIsRejected() {
        val request = MsgCodec.encode(TransferRequest(manifest))
        // too short, unknown type, truncated body, a body under another message's type
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(byteArrayOf(1)))
        // 99 is not a known type, and 0xA0 is an empty CBOR map, so only the type is at fault.
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(byteArrayOf(99, 0xA0.toByte())))
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(request.copyOf(request.size - 5)))
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(MsgCodec.encode(Hello(listOf(2))).also { it[0] = 2 }))
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(MsgCodec.encode(TransferAccepted(binding)).also { it[0] = 32 }))
        // a declared length beyond the input, nesting past 16, an empty map for null
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(byteArrayOf(12, 0x5A, 0x7F, 0, 0, 0)))
        // Each 0x81 opens a one-element CBOR array, so eighteen of them nest eighteen deep before
        // the final integer 0.
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(byteArrayOf(1) + ByteArray(18) { 0x81.toByte() } + 0))
        // A CBOR map of two pairs: text "code" (0x64, 4 bytes) maps to "TOO_LARGE" (0x69, 9
        // bytes), then comes key "detail" (0x66, 6 bytes), whose value is appended below.
        val nullAsEmptyMap = byteArrayOf(13, 0xA2.toByte(), 0x64) + "code".encodeToByteArray() + 0x69 + "TOO_LARGE".encodeToByteArray() +
            0x66 + "detail".encodeToByteArray()
        // 0xF6 is CBOR null, which decodes to an Error with no detail.
        assertEquals(Error(ErrorCode.TOO_LARGE), MsgCodec.decode(nullAsEmptyMap + 0xF6.toByte()))
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(nullAsEmptyMap + 0xA0.toByte()))
        // an entry that breaks the manifest's rules fails decoding
        val at = request.indices.first { request.copyOfRange(it, it + 8).decodeToString() == "note.txt" }
        "../e.txt".encodeToByteArray().copyInto(request, at)
        assertEquals(ErrorCode.PROTOCOL_ERROR, rejected(request))
        // oversized: a chunk beyond the 9 MiB message limit, and a lone surrogate, are refused on encode
        assertEquals(ErrorCode.TOO_LARGE, assertThrows(WireException::class.java) { MsgCodec.encode(Chunk("k", 0, ByteArray(LogicalFraming.MAX_MESSAGE_SIZE), ByteArray(32))) }.code)
        // A lone high surrogate has no UTF-8 encoding.
        assertThrows(WireException::class.java) { MsgCodec.encode(Error(ErrorCode.PROTOCOL_ERROR, "\uD800")) }
    }
}
