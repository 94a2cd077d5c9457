package kotlinx.serialization.cbor.internal

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * It delegates all the parsing work to the [CborParser] and records the size of the collection.
 */
internal class CborMapReader(cbor: Cbor, decoder: CborParser) : CborListReader(cbor, decoder) {
    override fun skipBeginToken(objectTags: ULongArray?) {
        val parser = parser
        val tags = tags?.let {
            if (objectTags != null) it + objectTags else it
        } ?: objectTags
        // Keys and values count as separate elements: 3 entries give size 6.
        size = parser.startMap(tags) * 2
    }

    /**
     * Reports entries, not elements; -1 means the length is unknown.
     */
    override fun decodeCollectionSize(descriptor: SerialDescriptor): Int =
        if (finiteMode) size / 2 else -1
}
