package com.fenlefen.minedrop.wire

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder

/**
 * CBOR codec for one [Msg]: a one-byte type code followed by the CBOR body.
 *
 * Decode walks the body's structure against the payload schema before
 * deserializing it, bounding lengths, counts and nesting, and tolerates
 * unknown map keys.
 */
@OptIn(ExperimentalSerializationApi::class)
object MsgCodec {
    private const val MAX_NESTING = 16
    /**
     * This bounds the chunk count of one indefinite-length string.
     */
    private const val MAX_CHUNKS = 1024

    /**
     * Byte arrays travel as byte strings, lengths are definite, defaults are
     * encoded and unknown keys are ignored.
     */
    private val cbor =
        Cbor {
            // ByteArray fields become major type 2 byte strings, the form decodeChunk reads for
            // data and digest.
            alwaysUseByteString = true
            useDefiniteLengthEncoding = true
            encodeDefaults = true
            // This matches the scanner, which descends into unknown keys' values under null rather
            // than rejecting them.
            ignoreUnknownKeys = true
        }

    fun encode(msg: Msg): ByteArray {
        // Exhaustive `when` keeps the type-code map honest: a new subtype will
        // not compile until it is assigned a code here.
        return when (msg) {
            is Hello -> encodeBody(1, Hello.serializer(), msg)
            is HelloAck -> encodeBody(2, HelloAck.serializer(), msg)
            is PairRequest -> encodeBody(3, PairRequest.serializer(), msg)
            is PairAccept -> encodeBody(4, PairAccept.serializer(), msg)
            is Offer -> encodeBody(5, Offer.serializer(), msg)
            is OfferReply -> encodeBody(6, OfferReply.serializer(), msg)
            is Chunk -> encodeChunk(msg)
            is AssetEnd -> encodeBody(8, AssetEnd.serializer(), msg)
            is AssetAbort -> encodeBody(9, AssetAbort.serializer(), msg)
            is AssetResult -> encodeBody(10, AssetResult.serializer(), msg)
            is KeepAlive -> encodeBody(11, KeepAlive.serializer(), msg)
            is Bye -> encodeBody(12, Bye.serializer(), msg)
            is Error -> encodeBody(13, Error.serializer(), msg)
            is TransferRequest ->
                encodeBody(32, TransferRequest.serializer(), msg)
            is TransferAccepted ->
                encodeBody(33, TransferAccepted.serializer(), msg)
            is TransferRejected ->
                encodeBody(34, TransferRejected.serializer(), msg)
            is TransferCancel ->
                encodeBody(35, TransferCancel.serializer(), msg)
            is TransferReady ->
                encodeBody(36, TransferReady.serializer(), msg)
            is TransferFinished ->
                encodeBody(37, TransferFinished.serializer(), msg)
            is TransferEntryAbort ->
                encodeBody(38, TransferEntryAbort.serializer(), msg)
            is TransferResumeRequest ->
                encodeBody(39, TransferResumeRequest.serializer(), msg)
            is TransferResumeReply ->
                encodeBody(40, TransferResumeReply.serializer(), msg)
        }
    }

    fun decode(bytes: ByteArray): Msg {
        // A message needs a type byte plus at least one body byte.
        if (bytes.size < 2) {
            throw WireException(ErrorCode.PROTOCOL_ERROR, "message too short: ${bytes.size} bytes")
        }
        // Masking gives codes 0..255, so a high byte never reads as negative.
        val code = bytes[0].toInt() and 0xFF
        val deserializer: DeserializationStrategy<Msg> =
            when (code) {
                1 -> Hello.serializer()
                2 -> HelloAck.serializer()
                3 -> PairRequest.serializer()
                4 -> PairAccept.serializer()
                5 -> Offer.serializer()
                6 -> OfferReply.serializer()
                7 -> Chunk.serializer()
                8 -> AssetEnd.serializer()
                9 -> AssetAbort.serializer()
                10 -> AssetResult.serializer()
                11 -> KeepAlive.serializer()
                12 -> Bye.serializer()
                13 -> Error.serializer()
                32 -> TransferRequest.serializer()
                33 -> TransferAccepted.serializer()
                34 -> TransferRejected.serializer()
                35 -> TransferCancel.serializer()
                36 -> TransferReady.serializer()
                37 -> TransferFinished.serializer()
                38 -> TransferEntryAbort.serializer()
                39 -> TransferResumeRequest.serializer()
                40 -> TransferResumeReply.serializer()
                else -> throw WireException(ErrorCode.PROTOCOL_ERROR, "unknown message type 0x${code.toString(16)}")
            }
        // Walk the body's structure against the payload schema before deserializing it.
        BodyScanner(bytes, 1).scanItem(0, deserializer.descriptor)
        try {
            // This fast path runs only after the scanner has accepted the body. A null result
            // means the bytes are not the hand-framed shape, and decoding falls through to the
            // generic Cbor path below.
            if (code == 7) decodeChunk(bytes)?.let { return it }
            // The type byte is dropped, so Cbor sees only the body.
            return cbor.decodeFromByteArray(deserializer, bytes.copyOfRange(1, bytes.size))
        } catch (e: RuntimeException) {
            // Decoder failures surface as protocol errors naming the message type.
            throw WireException(ErrorCode.PROTOCOL_ERROR, "malformed body for type 0x${code.toString(16)}: ${e.message}", e)
        }
    }

    /** One type byte followed by the CBOR body. */
    private fun <T : Msg> encodeBody(
        code: Int,
        serializer: KSerializer<T>,
        msg: T,
    ): ByteArray {
        val body = cbor.encodeToByteArray(serializer, msg)
        val out = ByteArray(1 + body.size)
        out[0] = code.toByte()
        body.copyInto(out, 1)
        return out
    }

    /**
     * Strict decoder for the [Chunk] wire shape produced by [encodeChunk], or
     * null if the bytes are not it — the caller then takes the generic Cbor path.
     */
    private fun decodeChunk(bytes: ByteArray): Chunk? {
        // 0xA4 is the header of a map with exactly four entries. The keys must then appear in the
        // same order that encodeChunk writes them.
        if (bytes[1].toInt() and 0xFF != 0xA4) return null
        var pos = 2
        // Any mismatch returns null, so the caller falls back to the Cbor path.
        fun decodeChunkKey(key: ByteArray): Boolean {
            // The bound is written as pos > size - key.size so the check itself cannot overflow.
            if (pos > bytes.size - key.size || key.indices.any { bytes[pos + it] != key[it] }) return false
            pos += key.size
            return true
        }
        fun decodeChunkField(
            expected: Int,
            signed: Boolean = false,
        ): EncodedField? {
            val start = pos
            if (pos >= bytes.size) return null
            val initial = bytes[pos++].toInt() and 0xFF
            val major = initial ushr 5
            // A signed field may also arrive as a negative integer (major 1).
            if (major != expected && !(signed && major == 1)) return null
            val info = initial and 0x1F
            val width =
                when (info) {
                    // Reserved or indefinite additional info is not accepted here.
                    in 0..23 -> 0
                    24 -> 1
                    25 -> 2
                    26 -> 4
                    27 -> 8
                    else -> return null
                }
            // The remaining-length comparison avoids overflow in pos + width.
            if (width > bytes.size - pos) return null
            var argument = if (width == 0) info.toLong() else 0L
            // With width 8, a top bit of 1 makes argument negative, and the check below rejects
            // it.
            repeat(width) { argument = (argument shl 8) or (bytes[pos++].toLong() and 0xFF) }
            val content = pos
            when (major) {
                // String payloads are skipped after a bounds check.
                2, 3 -> {
                    // An 8-byte length above Long.MAX_VALUE wraps negative, so argument < 0
                    // rejects it before toInt.
                    if (argument < 0 || argument > (bytes.size - pos).toLong()) return null
                    pos += argument.toInt()
                }
            }
            // start..end spans the whole item, header included, for re-decoding through Cbor.
            // content..end is the raw string payload. For integers, content equals end.
            return EncodedField(start, content, pos)
        }
        if (!decodeChunkKey(chunkKeys[0])) return null
        val sourceKey = decodeChunkField(3) ?: return null
        if (!decodeChunkKey(chunkKeys[1])) return null
        // index is an Int, so a negative value arrives as major type 1 instead of 0.
        val index = decodeChunkField(0, signed = true) ?: return null
        if (!decodeChunkKey(chunkKeys[2])) return null
        val data = decodeChunkField(2) ?: return null
        if (!decodeChunkKey(chunkKeys[3])) return null
        val digest = decodeChunkField(2) ?: return null
        // Trailing bytes after the digest mean this is not the exact shape.
        if (pos != bytes.size) return null
        return Chunk(
            sourceKey = cbor.decodeFromByteArray(WireStringSerializer, bytes.copyOfRange(sourceKey.start, sourceKey.end)),
            index = cbor.decodeFromByteArray(Int.serializer(), bytes.copyOfRange(index.start, index.end)),
            data = bytes.copyOfRange(data.content, data.end),
            digest = bytes.copyOfRange(digest.content, digest.end),
        )
    }

    /** The four chunk keys, pre-encoded as CBOR text. */
    private val chunkKeys: List<ByteArray> =
        listOf("sourceKey", "index", "data", "digest").map { cbor.encodeToByteArray(WireStringSerializer, it) }

    /** One decoded item's span: where it starts, where its payload begins and where it ends. */
    private data class EncodedField(
        val start: Int,
        val content: Int,
        val end: Int,
    )

    /**
     * Hand-framed encoding of [Chunk]: a 4-entry map in key order with
     * definite, minimal byte-string headers.
     */
    private fun encodeChunk(msg: Chunk): ByteArray {
        val fields =
            listOf(
                chunkKeys[0],
                cbor.encodeToByteArray(WireStringSerializer, msg.sourceKey),
                chunkKeys[1],
                cbor.encodeToByteArray(Int.serializer(), msg.index),
                chunkKeys[2],
                byteStringHeader(msg.data.size),
                msg.data,
                chunkKeys[3],
                byteStringHeader(msg.digest.size),
                msg.digest,
            )
        // Check the bound before allocating; sizes are summed as Long so they cannot overflow.
        val total = 2L + fields.sumOf { it.size.toLong() }
        // 9 MiB message limit.
        if (total > LogicalFraming.MAX_MESSAGE_SIZE) {
            throw WireException(ErrorCode.TOO_LARGE, "chunk exceeds message limit")
        }
        /**
         * total is at most 9_437_184 here, so toInt is exact.
         */
        val out = ByteArray(total.toInt())
        /**
         * Type code 7 matches Chunk in decode.
         */
        out[0] = 7
        out[1] = 0xA4.toByte()
        var pos = 2
        for (field in fields) {
            field.copyInto(out, pos)
            pos += field.size
        }
        return out
    }

    /** Minimal definite-length major-type-2 header for [size]. */
    private fun byteStringHeader(size: Int): ByteArray =
        when {
            // 0x40 is major type 2 shifted into the top three bits. For example, size 5 gives
            // 0x45, and size 300 gives 0x59 0x01 0x2C.
            size < 24 -> byteArrayOf((0x40 + size).toByte())
            // 0x58, 0x59 and 0x5A add additional info 24, 25 and 26, giving 1-, 2- and 4-byte
            // lengths. An Int size never needs the 8-byte form.
            size <= 0xFF -> byteArrayOf(0x58.toByte(), (size and 0xFF).toByte())
            size <= 0xFFFF -> byteArrayOf(0x59.toByte(), (size ushr 8).toByte(), (size and 0xFF).toByte())
            else ->
                byteArrayOf(
                    0x5A.toByte(),
                    (size ushr 24).toByte(),
                    (size ushr 16).toByte(),
                    (size ushr 8).toByte(),
                    (size and 0xFF).toByte(),
                )
        }

    /**
     * Structural walker over one CBOR body item that bounds lengths, counts and
     * nesting before the body is deserialized. It is schema-aware so that map
     * values are checked under the field their key names.
     */
    private class BodyScanner(private val bytes: ByteArray, private var pos: Int) {
        /** Advance past one complete item. */
        fun scanItem(depth: Int, descriptor: SerialDescriptor?) {
            // Arrays, map entries and tags each add one level, so depths 0 through MAX_NESTING are
            // accepted.
            if (depth > MAX_NESTING) {
                malformed("nesting deeper than $MAX_NESTING")
            }
            // An empty map must not stand in for a nullable value.
            val initial = next()
            // This is tested against the raw initial byte before the header is parsed. Keys are
            // scanned with a null descriptor, so it never applies to them.
            if (initial == EMPTY_MAP && descriptor?.isNullable == true) {
                malformed("empty map in place of null")
            }
            val major = initial ushr 5
            val info = initial and 0x1F
            if (info == INDEFINITE) {
                scanIndefinite(major, depth, descriptor)
                return
            }
            val argument = argument(info)
            when (major) {
                3 -> skip(argument)
                2 -> {
                    skip(argument)
                }
                4 -> {
                    val count = count(argument, minItemSize = 1)
                    for (i in 0 until count) {
                        scanItem(depth + 1, elementOf(descriptor))
                    }
                }
                5 -> {
                    val count = count(argument, minItemSize = 2)
                    for (i in 0 until count) {
                        scanEntry(depth + 1, descriptor)
                    }
                }
                // A tagged item keeps the schema position of the item it wraps.
                6 -> {
                    scanItem(depth + 1, descriptor)
                }
                7 -> {
                    // One-byte simple values below 32 are ill-formed.
                    if (info == 24 && argument < 32) {
                        malformed("ill-formed simple value $argument")
                    }
                }
                else -> {}
            }
        }

        private fun scanIndefinite(major: Int, depth: Int, descriptor: SerialDescriptor?) {
            when (major) {
                // Indefinite strings are chunks of their own major; anything else (or
                // a nested indefinite chunk) is malformed, and so is a stream of
                // more than MAX_CHUNKS chunks.
                2, 3 -> {
                    var chunks = 0
                    while (!atBreak()) {
                        chunks++
                        if (chunks > MAX_CHUNKS) {
                            malformed("more than $MAX_CHUNKS chunks in indefinite string")
                        }
                        val initial = next()
                        // Each chunk must have the string's own major type and a definite length.
                        if (initial ushr 5 != major || initial and 0x1F == INDEFINITE) {
                            malformed("invalid chunk in indefinite string")
                        }
                        // argument rejects reserved additional info 28 to 30 in a chunk header.
                        skip(argument(initial and 0x1F))
                    }
                }
                4 -> {
                    while (!atBreak()) scanItem(depth + 1, elementOf(descriptor))
                }
                5 -> {
                    while (!atBreak()) scanEntry(depth + 1, descriptor)
                }
                else -> malformed("indefinite length for major type $major")
            }
        }

        /** One map entry: the key, then the value under the field the key
         * names — unknown keys descend under null. */
        private fun scanEntry(
            depth: Int,
            owner: SerialDescriptor?,
        ) {
            // keyStart is kept so fieldAt can re-read the key text after scanItem has walked it.
            val keyStart = pos
            scanItem(depth, null)
            // The value is checked under the field its key names. An unknown key or a non-text key
            // gives null, matching ignoreUnknownKeys.
            scanItem(depth, owner?.let { fieldAt(it, keyStart) })
        }

        /** The element slot of a list position; non-lists descend under null. */
        private fun elementOf(list: SerialDescriptor?): SerialDescriptor? =
            if (list?.kind == StructureKind.LIST) list.getElementDescriptor(0) else null

        /** Schema position of the field whose key text starts at [keyStart]. */
        private fun fieldAt(owner: SerialDescriptor, keyStart: Int): SerialDescriptor? {
            // Only class descriptors have named fields. Maps and other kinds descend under null.
            if (owner.kind != StructureKind.CLASS) return null
            val name = textAt(keyStart) ?: return null
            val index = owner.getElementIndex(name)
            return if (index != CompositeDecoder.UNKNOWN_NAME) owner.getElementDescriptor(index) else null
        }

        /** Key text at [start]; null for non-text keys. Restores the cursor
         * afterwards. */
        private fun textAt(start: Int): String? {
            // This runs only after scanItem has walked the key, so string lengths were already
            // checked against the input.
            val end = pos
            pos = start
            // Skip any tags wrapping the key.
            var initial = next()
            while (initial ushr 5 == 6) {
                // A tag's number is read only to advance past it.
                argument(initial and 0x1F)
                initial = next()
            }
            val name =
                when {
                    initial ushr 5 != 3 -> null
                    initial and 0x1F == INDEFINITE -> {
                        val builder = StringBuilder()
                        while (!atBreak()) builder.append(text(next()))
                        builder.toString()
                    }
                    else -> text(initial)
                }
            // The cursor returns to the end of the key so the value scan resumes in the right
            // place.
            pos = end
            return name
        }

        private fun text(initial: Int): String {
            val length = argument(initial and 0x1F).toInt()
            pos += length
            return bytes.decodeToString(pos - length, pos)
        }

        /** Unsigned argument for additional-info [info]; definite lengths only. */
        private fun argument(info: Int): Long =
            when (info) {
                in 0..23 -> info.toLong()
                24 -> read(1)
                25 -> read(2)
                26 -> read(4)
                27 -> read(8)
                else -> malformed("reserved additional info $info")
            }

        /** A declared element/pair count, checked against the bytes that
         * could back it. */
        private fun count(declared: Long, minItemSize: Int): Int {
            // Each array element takes at least one byte and each map pair at least two. For
            // example, with 10 bytes left, a map declaring 6 pairs is rejected because 10 / 2 = 5.
            // Passing the check also guarantees the later toInt fits.
            if (declared < 0 || declared > (bytes.size - pos) / minItemSize) {
                malformed("declared count $declared exceeds input")
            }
            return declared.toInt()
        }

        /** Skips a string payload whose length was just declared by [argument]. */
        private fun skip(length: Long) {
            // Negative values come from 8-byte arguments that wrapped. Once the check passes,
            // length is at most bytes.size, so toInt is exact.
            if (length < 0 || length > bytes.size - pos) {
                malformed("declared length $length exceeds input")
            }
            pos += length.toInt()
        }

        /** Whether the next byte is the indefinite-length break, consuming it. */
        private fun atBreak(): Boolean {
            if (pos >= bytes.size) malformed("unterminated indefinite item")
            if (bytes[pos].toInt() and 0xFF != BREAK) return false
            pos++
            return true
        }

        private fun read(width: Int): Long {
            // Reject before reading when fewer than [width] bytes remain.
            if (width > bytes.size - pos) malformed("truncated header")
            var value = 0L
            repeat(width) { value = (value shl 8) or (bytes[pos++].toLong() and 0xFF) }
            return value
        }

        private fun next(): Int {
            if (pos >= bytes.size) malformed("unexpected end of input")
            return bytes[pos++].toInt() and 0xFF
        }

        private fun malformed(reason: String): Nothing =
            throw WireException(ErrorCode.PROTOCOL_ERROR, "malformed body: $reason")
    }

    /**
     * Additional info 31 marks an indefinite length.
     */
    private const val INDEFINITE = 0x1F
    /**
     * 0xFF ends an indefinite-length item.
     */
    private const val BREAK = 0xFF

    /** 0xa0: an empty map. */
    private const val EMPTY_MAP = 0xA0
}
