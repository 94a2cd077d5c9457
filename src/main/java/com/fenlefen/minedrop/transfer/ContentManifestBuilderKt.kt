@file:JvmName("ContentManifestBuilderKt")

package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Sodium

/**
 * 16 random bytes, hex-encoded into 32 characters.
 */
fun newTransferId(): String = Sodium.randomBytes(16).toHexString()
