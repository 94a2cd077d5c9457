/*
 * Reads up to 65,537 bytes from the start of a file, so a result of that length means the file
 * exceeds 64 KiB.
 */
package com.fenlefen.minedrop.android

import java.nio.file.Files
import java.nio.file.Path

internal fun readItemBytes(file: Path): ByteArray = Files.newInputStream(file).use { input ->
    val buffer = ByteArray(64 * 1024 + 1)
    var filled = 0
    while (filled < buffer.size) {
        val read = input.read(buffer, filled, buffer.size - filled)
        if (read < 0) break
        // A zero-byte read would spin this loop forever, so it fails with IllegalStateException
        // instead.
        check(read > 0)
        filled += read
    }
    buffer.copyOf(filled)
}
