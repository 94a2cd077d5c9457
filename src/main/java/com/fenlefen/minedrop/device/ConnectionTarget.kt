/*
 * Parses typed or scanned connection text into a target: a legacy pair URI, a version 2 connect
 * URI, or a plain host:port or [IPv6]:port. Direct targets check their host, name and identity
 * hint when constructed, and qr renders them back as a version 2 connect URI. validConnectionHost
 * checks host syntax only, without any lookup, and the ipv4 helper serves both plain IPv4 hosts
 * and IPv4 tails inside IPv6 addresses. Every rejection surfaces as an exception from require or a
 * validator.
 */
package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.session.PairUri

sealed interface ConnectionTarget {
    companion object {
        fun parse(input: String): ConnectionTarget {
            val text = input.trim()
            // Length is checked after trimming, so whitespace-only input fails here.
            require(text.length in 1..4096) { "invalid connection address length" }
            if (text.startsWith("minedrop://pair?")) return LegacyQr(PairUri.parse(text))
            if (text.startsWith("minedrop://connect?")) {
                require('#' !in text) { "invalid connection URI" }
                val expected = setOf("v", "h", "p", "n", "id")
                val parameters = LinkedHashMap<String, String>()
                for (field in text.substringAfter('?').split('&')) {
                    val separator = field.indexOf('=')
                    require(separator > 0) { "invalid connection URI" }
                    val key = field.substring(0, separator)
                    // Unknown and repeated fields are both rejected.
                    require(key in expected && parameters.put(key, field.substring(separator + 1)) == null) {
                        "invalid connection URI field"
                    }
                }
                // v must be exactly "2"; a missing h, p or n then fails in requireNotNull, and id
                // is kept undecoded because it is optional.
                require(parameters["v"] == "2") { "unsupported connection version" }
                return Direct(
                    DeviceEndpoint(PairUri.decode(requireNotNull(parameters["h"])), port(requireNotNull(parameters["p"]))),
                    PairUri.decode(requireNotNull(parameters["n"])),
                    identityHint = parameters["id"],
                )
            }
            val host: String
            val numericPort: String
            if (text.startsWith('[')) {
                val end = text.indexOf(']')
                // For "[fe80::1]:8080", end is 8, the host is "fe80::1" and the port text is
                // "8080"; empty brackets, brackets without a colon inside, or no colon right after
                // ']' are rejected.
                require(end > 1 && text.getOrNull(end + 1) == ':' && text.substring(1, end).contains(':')) {
                    "use [IPv6]:port"
                }
                host = text.substring(1, end)
                numericPort = text.substring(end + 2)
            } else {
                // Exactly one colon, so unbracketed IPv6 and text with no port both fail.
                require(text.count { it == ':' } == 1) { "use host:port or [IPv6]:port" }
                host = text.substringBefore(':')
                numericPort = text.substringAfter(':')
            }
            return Direct(DeviceEndpoint(host, port(numericPort)))
        }

        private fun port(text: String): Int {
            val value = text.toIntOrNull()
            // The round trip rejects anything toIntOrNull accepts but that is not written in plain
            // form: "080" and "+80" fail, "80" passes.
            require(value != null && value in 1..65535 && value.toString() == text) { "invalid connection port" }
            return value
        }
    }

    data class Direct(
        val endpoint: DeviceEndpoint,
        val name: String = "MineDrop",
        val identityHint: String? = null,
    ) : ConnectionTarget {
        init {
            require(validConnectionHost(endpoint.host)) { "invalid connection host" }
            require(
                name.isNotBlank() &&
                    name.encodeToByteArray(throwOnInvalidSequence = true).size <= 250 &&
                    name.none(Char::isISOControl),
            ) { "invalid device name" }
            // The result is discarded; only an exception thrown by instanceName for a bad hint
            // matters.
            identityHint?.let(DiscoveryTxt::instanceName)
        }

        fun qr(): String {
            val host = PairUri.encode(endpoint.host)
            // Host and name are encoded with PairUri.encode, but the identity hint is appended as
            // is.
            return "minedrop://connect?v=2&h=$host&p=${endpoint.port}&n=${PairUri.encode(name)}" +
                identityHint?.let { "&id=$it" }.orEmpty()
        }
    }

    data class LegacyQr(val pairing: PairUri) : ConnectionTarget

    data class Nearby(val serviceId: String) : ConnectionTarget {
        init {
            require(serviceId.startsWith("mdns:")) { "invalid discovery service id" }
            // As with Direct, the call matters only for an exception thrown by instanceName.
            DiscoveryTxt.instanceName(serviceId.removePrefix("mdns:"))
        }
    }
}

// Accepts an IPv6 address (with optional zone), a dotted IPv4 address or a DNS host name.
internal fun validConnectionHost(host: String): Boolean {
    // Characters that could end or bracket a host inside a URI are refused before any format is
    // tried.
    if (host.length !in 1..253 || host.any { it.isWhitespace() || it.isISOControl() || it in "/\\?#@[]" }) {
        return false
    }
    if (':' in host) {
        val scoped = host.split('%')
        if (scoped.size > 2) return false
        if (scoped.size == 2) {
            val zone = scoped[1]
            // A zone after '%' must be non-empty and use only letters, digits and "-._~".
            if (zone.isEmpty() || zone.any { !it.isLetterOrDigit() && it !in "-._~" }) return false
        }
        val address = scoped[0]
        // "1::2::3" has two "::" and fails, as does any ":::".
        if (":::" in address || address.windowed(2).count { it == "::" } > 1) {
            return false
        }
        if (address.startsWith(':') && !address.startsWith("::") ||
            address.endsWith(':') && !address.endsWith("::")
        ) {
            return false
        }
        // Empty groups from "::" are dropped, so pieces counts only written groups, and an IPv4
        // tail counts as two.
        val groups = address.split(':').filter { it.isNotEmpty() }
        var pieces = 0
        for ((index, group) in groups.withIndex()) {
            if ('.' in group) {
                if (index != groups.lastIndex || !group.ipv4()) return false
                pieces += 2
                continue
            }
            if (group.length !in 1..4 || group.any { it.digitToIntOrNull(16) == null }) {
                return false
            }
            pieces++
        }
        return if ("::" in address) pieces < 8 else pieces == 8
    }
    if (host.all { it in '0'..'9' || it == '.' }) return host.ipv4()
    // One trailing dot is allowed; an empty label from ".." or a leading dot fails the length
    // check.
    val labels = host.removeSuffix(".").split('.')
    return labels.all { label ->
        label.length in 1..63 &&
            label.first() != '-' &&
            label.last() != '-' &&
            label.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }
    }
}

private fun String.ipv4(): Boolean {
    val parts = split('.')
    return parts.size == 4 && parts.all {
        val value = it.toIntOrNull()
        // The round trip rejects leading zeros such as "01" as well as empty parts.
        value != null && value in 0..255 && value.toString() == it
    }
}
