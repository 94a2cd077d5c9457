/*
 * Fixed palette of Compose colors held as constants on a singleton object; every value is fully
 * opaque.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.ui.graphics.Color

object MineDropColors {
    val background = Color.White
    /**
     * Hex literals are read as 0xAARRGGBB, so the leading FF sets full alpha.
     */
    val surface = Color(0xFFF7F8FA)
    val text = Color(0xFF1A1A1A)
    val secondary = Color(0xFF555555)
    val border = Color(0xFFE0E0E0)
    val accent = Color(0xFF059669)
    val accentLight = Color(0xFFD1FAE5)
    val info = Color(0xFFEEF6FF)
    val infoBorder = Color(0xFFC5DDF5)
    val infoText = Color(0xFF1A5FA0)
    val error = Color(0xFFDC2626)
}
