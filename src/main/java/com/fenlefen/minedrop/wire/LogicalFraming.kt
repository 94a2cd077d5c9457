package com.fenlefen.minedrop.wire

/**
 * Splitting into and reassembly of logical messages for the part-based framing.
 *
 * The sender takes the serialized payload bytes. The FIRST part carries a 4-byte
 * big-endian uint32 `msg_length` prefix, then payload bytes filling the part; the
 * prefix never spans parts. Every later part carries payload continuation and must
 * be 1..65519 bytes. The message is the FIRST part's payload plus those of
 * all subsequent parts, in order; the end of a message is implied by `msg_length`.
 *
 * Lengths are range-checked as unsigned. A `msg_length` above [MAX_MESSAGE_SIZE]
 * is rejected before any allocation, and a part overrunning it is rejected as soon as seen,
 * so the receiver never allocates nor accumulates beyond the bound.
 */
object LogicalFraming {
    /** Largest single part. */
    const val MAX_PART_SIZE: Int = 65_519

    /**
     * Largest message accepted by the receiver. The sender enforces it too so a too large
     * message fails at the origin rather than as a wire error downstream.
     */
    const val MAX_MESSAGE_SIZE: Int = 9_437_184

    private const val HEADER_SIZE = 4

    /** Splits [payload] into the logical parts to send; a single part when it fits. */
    fun split(payload: ByteArray): List<ByteArray> = parts(payload).toList()

    /** Lazily yields the same parts [split] builds, one at a time for a streaming sender. */
    internal fun parts(payload: ByteArray) = sequence {
        if (payload.size > MAX_MESSAGE_SIZE) {
            throw WireException(
                ErrorCode.TOO_LARGE,
                "payload ${payload.size} exceeds $MAX_MESSAGE_SIZE bytes",
            )
        }

        val msgLength = payload.size

        // Payload 100 gives one 104-byte part. Payload 70000 gives a 65519-byte first part with
        // 65515 payload bytes, then one 4485-byte part.
        val firstSize = minOf(MAX_PART_SIZE, msgLength + HEADER_SIZE)
        val first = ByteArray(firstSize)
        // Big-endian length prefix.
        first[0] = (msgLength ushr 24).toByte()
        first[1] = (msgLength ushr 16).toByte()
        first[2] = (msgLength ushr 8).toByte()
        first[3] = msgLength.toByte()
        payload.copyInto(first, HEADER_SIZE, 0, firstSize - HEADER_SIZE)
        yield(first)

        var offset = firstSize - HEADER_SIZE
        // Continuation parts are never empty, because the loop runs only while bytes remain.
        while (offset < msgLength) {
            val partSize = minOf(MAX_PART_SIZE, msgLength - offset)
            yield(payload.copyOfRange(offset, offset + partSize))
            offset += partSize
        }
    }

    /** Reassembles incoming parts into whole messages. */
    class Assembler {
        // Message under assembly, allocated once the first part fixes its length; null between messages.
        private var buffer: ByteArray? = null
        private var filled = 0

        fun feed(part: ByteArray): ByteArray? {
            // A part is either the first (header + payload) or a continuation.
            // Never empty, and never above MAX_PART_SIZE.
            if (part.size == 0 || part.size > MAX_PART_SIZE)
                throw WireException(ErrorCode.PROTOCOL_ERROR, "part size ${part.size} outside 1..$MAX_PART_SIZE")

            val current = buffer ?: return start(part)
            // Checked before copying, so the buffer is never written past the declared length.
            if (filled + part.size > current.size)
                throw WireException(ErrorCode.PROTOCOL_ERROR, "part overruns message length ${current.size}")

            part.copyInto(current, filled)
            filled += part.size
            if (filled == current.size) return complete(current)
            return null
        }

        private fun start(part: ByteArray): ByteArray? {
            // The prefix never spans parts, so a first part shorter than the header is a protocol
            // error.
            if (part.size < HEADER_SIZE)
                throw WireException(ErrorCode.PROTOCOL_ERROR, "first part shorter than length header")

            // Decoded as Long so a prefix with the top bit set stays positive and fails the size
            // check instead of turning negative.
            val declaredLength =
                ((part[0].toLong() and 0xFF) shl 24) or
                    ((part[1].toLong() and 0xFF) shl 16) or
                    ((part[2].toLong() and 0xFF) shl 8) or
                    (part[3].toLong() and 0xFF)

            if (declaredLength > MAX_MESSAGE_SIZE) {
                throw WireException(
                    ErrorCode.TOO_LARGE,
                    "declared length $declaredLength exceeds $MAX_MESSAGE_SIZE bytes",
                )
            }

            val firstPayload = part.size - HEADER_SIZE
            // Rejects a first part that carries more bytes than its own prefix declares.
            if (firstPayload > declaredLength) {
                throw WireException(ErrorCode.PROTOCOL_ERROR, "part overruns message length $declaredLength")
            }

            val message = ByteArray(declaredLength.toInt())
            part.copyInto(message, 0, HEADER_SIZE, part.size)

            // A message that fits in the first part, including an empty one, returns without
            // touching the assembly state.
            if (firstPayload.toLong() == declaredLength) return message

            buffer = message
            filled = firstPayload
            return null
        }

        private fun complete(current: ByteArray): ByteArray {
            // Clearing the state makes the next part be read as a new first part with its own
            // length header.
            buffer = null
            filled = 0
            return current
        }
    }
}
