package com.fenlefen.minedrop.transfer

// Sanitises a filename into a safe on-disk leaf name.
object SafeName {

    private val WINDOWS_RESERVED = setOf("CON", "PRN", "AUX", "NUL")

    // A safe leaf name. Never empty, '.', or '..'; path separators and control chars are
    // stripped; Windows-reserved names are neutralised; the result is fitted to the 255-byte
    // filename limit without breaking a UTF-8 code point.
    fun file(name: String): String {
        val sanitized = buildString {
            for (c in name) {
                val separator = c == '/' || c == '\\'
                val control = c < ' '
                if (!separator && !control) {
                    append(if (c in "<>:\"|?*") '_' else c)
                }
            }
        }.trimEnd('.', ' ')
        // Trimming trailing dots and spaces can empty names such as "...", which then become
        // "unnamed".
        val base = if (sanitized.isEmpty() || sanitized == "." || sanitized == "..") "unnamed" else sanitized
        // The stem ends at the first dot, so "con.tar.gz" counts as reserved and becomes
        // "_con.tar.gz".
        val stem = base.substringBefore('.').uppercase()
        val reserved = stem in WINDOWS_RESERVED ||
            (stem.length == 4 && (stem.startsWith("COM") || stem.startsWith("LPT")) && stem[3] in '1'..'9')
        val (stemPart, extension) = split(if (reserved) "_$base" else base)
        return fit(stemPart, "", extension)
    }

    // A safe leaf directory name. A literal ".minedrop-partial" is reserved, so it gets a
    // leading underscore.
    fun dir(name: String): String {
        val base = file(name)
        return if (base.equals(".minedrop-partial", ignoreCase = true)) "_$base" else base
    }

    // file(name) with " (n)" inserted before the extension.
    fun withSuffix(name: String, n: Int): String {
        // Suffix numbers start at 1; zero or negative throws IllegalArgumentException.
        require(n > 0)
        val (stem, extension) = split(file(name))
        val suffix = " ($n)"
        return fit(stem, suffix, extension)
    }

    // Splits at the last '.', keeping a leading-dot-only name whole (".env" has no extension).
    private fun split(name: String): Pair<String, String> {
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(0, dot) to name.substring(dot) else name to ""
    }

    // Truncates extension and stem under the 255-byte UTF-8 name limit, then rejoins with the suffix.
    private fun fit(stem: String, suffix: String, extension: String): String {
        // The suffix is ASCII, so its length equals its byte count. With a 300-byte extension and
        // " (2)", the extension keeps 250 bytes and the stem gets 1.
        val ext = utf8Prefix(extension, 254 - suffix.length)
        val budget = 255 - suffix.length - ext.encodeToByteArray().size
        return utf8Prefix(stem, budget) + suffix + ext
    }

    // Keeps as many leading bytes as fit and never splits a multi-byte UTF-8 sequence.
    private fun utf8Prefix(value: String, byteBudget: Int): String {
        val bytes = value.encodeToByteArray()
        if (bytes.size <= byteBudget) return bytes.decodeToString()
        var cut = byteBudget
        // Back up past continuation bytes (10xxxxxx) so the cut lands on a lead byte. "é" is two
        // bytes, so a budget of 1 yields "".
        while (cut > 0 && bytes[cut].toInt() and 0xC0 == 0x80) cut--
        return bytes.decodeToString(0, cut)
    }
}
