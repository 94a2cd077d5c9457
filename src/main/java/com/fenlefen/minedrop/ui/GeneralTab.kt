/*
 * Names the general screen's three sections, each with its display title.
 */
package com.fenlefen.minedrop.ui

internal enum class GeneralTab(val title: String) {
    TRANSFER("Gönder / Al"), HISTORY("Geçmiş"), SETTINGS("Ayarlar")
}
