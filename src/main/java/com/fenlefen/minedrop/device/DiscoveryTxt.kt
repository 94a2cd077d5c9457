/*
 * Converts an advertisement to and from TXT record properties and derives the identity hint and
 * instance name from a device identity. encode writes six fixed keys as UTF-8 bytes after checking
 * length and control characters. decode requires the same six keys, applies the same checks, then
 * parses each value strictly and returns null on bad input instead of throwing. instanceName,
 * encode and decode all reject any hint that is not 32 lowercase hex characters.
 */
package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.transfer.TransferContentKind
import java.nio.charset.CharacterCodingException

object DiscoveryTxt {
    const val QUALIFIED_TYPE: String = "_minedrop._tcp.local."

    /**
     * Keeps the first 16 bytes of the 256-bit hash of the static public key, giving 32 hex
     * characters.
     */
    fun identityHint(identity: DeviceIdentity): String =
        Blake2b.hash256(identity.staticPublic).copyOfRange(0, 16).toHexString()

    fun instanceName(identityHint: String): String {
        require(validHint(identityHint)) { "invalid discovery identity hint" }
        return "minedrop-$identityHint"
    }

    fun encode(advertisement: DeviceAdvertisement): Map<String, ByteArray> {
        require(validHint(advertisement.identityHint)) { "invalid discovery identity hint" }
        val fields = linkedMapOf(
            "txtvers" to "1",
            "name" to advertisement.name,
            "id" to advertisement.identityHint,
            "v" to advertisement.versions.sorted().joinToString(","),
            "caps" to advertisement.capabilities.map(TransferContentKind::name).sorted()
                .joinToString(","),
            "rx" to if (advertisement.acceptingTransfers) "1" else "0",
        )
        // Each entry is sent as key=value, so key length plus one separator plus the value bytes
        // must fit in 255. For example, the 4-character key name leaves 250 bytes for the name.
        return fields.mapValues { (key, value) ->
            val bytes = value.encodeToByteArray(throwOnInvalidSequence = true)
            require(key.length + 1 + bytes.size <= 255) { "discovery TXT field is too long: $key" }
            require(value.none { character -> character.code < 0x20 || character.code == 0x7f }) {
                "invalid discovery TXT field: $key"
            }
            bytes
        }
    }

    fun decode(properties: Map<String, ByteArray>, port: Int): DeviceAdvertisement? {
        // A port outside 1..65535 is rejected before any field is read.
        if (port !in 1..65_535) return null
        val fields = linkedMapOf<String, String>()
        // Extra keys are ignored, but a missing required key rejects the whole record.
        for (key in listOf("txtvers", "name", "id", "v", "caps", "rx")) {
            val bytes = properties[key] ?: return null
            if (key.length + 1 + bytes.size > 255) return null
            val value = try {
                bytes.decodeToString(throwOnInvalidSequence = true)
            } catch (_: CharacterCodingException) {
                return null
            }
            if (value.any { character -> character.code < 0x20 || character.code == 0x7f }) {
                return null
            }
            fields[key] = value
        }
        if (fields["txtvers"] != "1") return null
        val identityHint = fields.getValue("id").takeIf(::validHint) ?: return null
        val name = fields.getValue("name").takeIf { it.isNotBlank() } ?: return null
        // Each version must be a positive integer in canonical form. "2" passes, while "02", "+2"
        // and "0" fail, because toString differs or the value is not positive.
        val versions = fields.getValue("v").split(',').map { encoded ->
            encoded.toIntOrNull()
                ?.takeIf { it > 0 && it.toString() == encoded }
                ?: return null
        }
        // Duplicates such as "1,1" are rejected rather than collapsed by toSet.
        if (versions.distinct().size != versions.size) return null
        // Only "1" and "0" are accepted for rx.
        val acceptingTransfers = when (fields["rx"]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        // Unknown capability names are skipped.
        val capabilities = fields.getValue("caps").split(',')
            .filter(String::isNotEmpty)
            .mapNotNull { encoded ->
                TransferContentKind.entries.firstOrNull { it.name == encoded }
            }
            .toSet()
        // An empty caps value gives an empty set. An empty v fails instead, because its single
        // empty piece does not parse as an integer.
        return DeviceAdvertisement(
            name = name,
            identityHint = identityHint,
            port = port,
            versions = versions.toSet(),
            capabilities = capabilities,
            acceptingTransfers = acceptingTransfers,
        )
    }

    /**
     * Uppercase hex is rejected, so hints must match what identityHint produces.
     */
    private fun validHint(value: String): Boolean =
        value.length == 32 && value.all { character -> character in '0'..'9' || character in 'a'..'f' }
}
