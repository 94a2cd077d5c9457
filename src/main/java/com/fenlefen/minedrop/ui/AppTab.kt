/*
 * Enumerates the app's top-level tabs, pairing each display label with its icon.
 */
package com.fenlefen.minedrop.ui

enum class AppTab(val label: String, val icon: MineDropIcon) {
    TRANSFER("MineDrop", MineDropIcon.Transfer), HISTORY("Geçmiş", MineDropIcon.History), SETTINGS("Ayarlar", MineDropIcon.Settings)
}
