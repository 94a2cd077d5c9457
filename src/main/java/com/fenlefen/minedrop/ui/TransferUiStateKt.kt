@file:JvmName("TransferUiStateKt")

package com.fenlefen.minedrop.ui

import kotlin.math.roundToLong

/**
 * Groups digits by dots from the right, so 1234567 becomes "1.234.567".
 */
fun formatCount(count: Int): String =
    count.toString().reversed().chunked(3).joinToString(".").reversed()

/** Formata bytes em múltiplos de 1000, com uma casa decimal. */
fun formatBytes(bytes: Long): String {
    if (bytes < 1_000) return "$bytes B"
    var value = bytes.toDouble()
    var unit = 0
    val units = listOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
    while (value >= 1_000 && unit < units.lastIndex) {
        value /= 1_000
        unit++
    }
    // Rounds to tenths, so 1_234_567 becomes "1,2 MB".
    val tenths = (value * 10).roundToLong()
    return "${tenths / 10},${tenths % 10} ${units[unit]}"
}
