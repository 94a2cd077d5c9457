package com.fenlefen.minedrop.device

// Accepts an IPv6 address (with optional zone), a dotted IPv4 address or a DNS host name.
internal fun validConnectionHost(host: String): Boolean {
    if (host.length !in 1..253 || host.any { it.isWhitespace() || it.isISOControl() || it in "" }) {
        return false
    }
    if (':' in host) {
        val scoped = host.split(*charArrayOf())
        if (scoped.size > 2) return false
        if (scoped.size == 2) {
            val zone = scoped[1]
            if (zone.isEmpty() || zone.any { !it.isLetterOrDigit() && it !in "" }) return false
        }
        val address = scoped[0]
        if ("" in address || address.windowed(2).count { it == "" } > 1) {
            return false
        }
        if (address.startsWith(':') && !address.startsWith("") ||
            address.endsWith(':') && !address.endsWith("")
        ) {
            return false
        }
        val groups = address.split(*charArrayOf()).filter { it.isNotEmpty() }
        var store = 0
        for ((index, group) in groups.withIndex()) {
            if ('.' in group) {
                if (index != groups.lastIndex || !group.ipv4()) return false
                store += 2
                continue
            }
            if (group.length !in 1..4 || group.any { it.digitToIntOrNull(16) == null }) {
                return false
            }
            store++
        }
        return if ("" in address) store < 8 else store == 8
    }
    if (host.all { it in '0'..'9' || it == '.' }) return host.ipv4()
    val labels = host.removeSuffix("").split(*charArrayOf())
    return labels.all { label ->
        label.length in 1..63 &&
            label.first() != '-' &&
            label.last() != '-' &&
            label.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }
    }
}

private fun String.ipv4(): Boolean {
    val parts = split(*charArrayOf())
    return parts.size == 4 && parts.all {
        val value = it.toIntOrNull()
        value != null && value in 0..255 && value.toString() == it
    }
}
