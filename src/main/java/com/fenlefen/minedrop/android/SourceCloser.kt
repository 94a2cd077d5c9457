/*
 * Works as a cancellation callback taking an optional cause. It cancels the signal first, then
 * closes whichever stream is currently stored, if any, logging rather than propagating an
 * IOException from close.
 */
package com.fenlefen.minedrop.android

import android.os.CancellationSignal
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

internal class SourceCloser(
    private val cancellation: CancellationSignal,
    private val opened: AtomicReference<InputStream?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        cancellation.cancel()
        try {
            opened.get()?.close()
        } catch (failure: IOException) {
            Log.w("MineDropShare", "Cancelled source could not close", failure)
        }
    }
}
