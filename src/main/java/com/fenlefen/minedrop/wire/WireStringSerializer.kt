/*
 * Checks each string for unpaired surrogates before it is written to the wire, and throws a
 * WireException with PROTOCOL_ERROR if one is found, so nothing is encoded.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A String that is serialized with [WireStringSerializer]. */
typealias WireString = @Serializable(WireStringSerializer::class) String

/**
 * String serializer that rejects strings containing unpaired surrogates before encoding.
 */
internal object WireStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.fenlefen.minedrop.wire.WireString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        var i = 0
        while (i < value.length) {
            val c = value[i]
            // A high surrogate immediately followed by a low one is skipped as a pair; a lone low
            // surrogate, or a high one at the end, falls through to the error.
            if (c.isHighSurrogate() && i + 1 < value.length && value[i + 1].isLowSurrogate()) {
                i += 2
            } else if (c.isSurrogate()) {
                throw WireException(ErrorCode.PROTOCOL_ERROR, "unpaired surrogate at index $i")
            } else {
                i += 1
            }
        }
        encoder.encodeString(value)
    }

    /**
     * Decoding does no surrogate check.
     */
    override fun deserialize(decoder: Decoder): String = decoder.decodeString()
}
