package kotlinx.serialization.cbor.internal

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder

/**
 * It delegates all the parsing work to the [CborParser] and records the size of the collection.
 */
internal open class CborListReader(cbor: Cbor, decoder: CborParser) : CborReader(cbor, decoder) {
    private var ind = 0

    override fun skipBeginToken(objectTags: ULongArray?) {
        val parser = parser
        // When both are present, the reader's tags come before objectTags.
        val tags = tags?.let {
            if (objectTags != null) it + objectTags else it
        } ?: objectTags
        size = parser.startArray(tags)
    }

    override fun decodeCollectionSize(descriptor: SerialDescriptor): Int = size

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        // Indefinite-length arrays stop at the parser's end marker; definite ones stop after size
        // elements.
        return if ((!finiteMode && parser.isEnd()) || (finiteMode && ind >= size)) {
            CompositeDecoder.DECODE_DONE
        } else {
            val current = ind
            ind = current + 1
            // The flag comes from the descriptor at this index and is set before the index is
            // returned.
            decodeByteArrayAsByteString = descriptor.isByteString(current)
            current
        }
    }
}
