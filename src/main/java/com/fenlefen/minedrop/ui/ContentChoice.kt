/*
 * Lists the kinds of content a user can pick to send, each with its label.
 */
package com.fenlefen.minedrop.ui

internal enum class ContentChoice(val label: String) {
    FILES("Dosya"), FOLDER("Klasör"), MEDIA("Fotoğraf / Video"), TEXT("Metin / Bağlantı")
}
