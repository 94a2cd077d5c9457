/*
 * Loads the minedrop_files native library on first use and forwards publish calls to its native
 * function, returning its integer result.
 */
package com.fenlefen.minedrop.files

internal object AtomicFiles {
    init {
        System.loadLibrary("minedrop_files")
    }

    fun publish(source: ByteArray, destination: ByteArray): Int = publishNative(source, destination)

    @JvmStatic
    private external fun publishNative(source: ByteArray, destination: ByteArray): Int
}
