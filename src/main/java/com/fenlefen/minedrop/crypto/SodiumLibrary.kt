/*
 * Starts libsodium through the ionspin initializer only when it is not already running, and
 * reports whether it is running; the callback uses check to assert that startup took effect.
 */
package com.fenlefen.minedrop.crypto

import com.ionspin.kotlin.crypto.LibsodiumInitializer

internal object SodiumLibrary {
    fun initialize() {
        if (!LibsodiumInitializer.isInitialized()) {
            LibsodiumInitializer.initializeWithCallback { check(initialized()) }
        }
    }

    fun initialized(): Boolean = LibsodiumInitializer.isInitialized()
}
