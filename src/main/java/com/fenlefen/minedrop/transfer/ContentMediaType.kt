/*
 * Maps the text after a name's last dot, lowercased with the root locale, to an image, video or
 * plain-text MIME type; no dot or an unlisted extension gives null, and "a.TAR.GZ" checks only
 * "gz".
 */
package com.fenlefen.minedrop.transfer

import java.util.Locale

fun mediaTypeFromName(name: String): String? =
    when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "jpg", "jpeg", "jpe" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "heic" -> "image/heic"
        "heif" -> "image/heif"
        "webp" -> "image/webp"
        "avif" -> "image/avif"
        "bmp" -> "image/bmp"
        "tif", "tiff" -> "image/tiff"
        "mp4" -> "video/mp4"
        "m4v" -> "video/x-m4v"
        "mov", "qt" -> "video/quicktime"
        "webm" -> "video/webm"
        "avi" -> "video/x-msvideo"
        "mkv" -> "video/x-matroska"
        "txt" -> "text/plain"
        else -> null
    }
