package com.fenlefen.minedrop.android

import android.content.Context
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper, where the controller works, until [value] gives something (not false). */
internal fun <T : Any> MineDropApplication.until(what: String, value: () -> T?): T {
    val end = System.nanoTime() + 30_000_000_000L
    while (true) {
        value()?.takeIf { it != false }?.let { return it }
        check(System.nanoTime() < end) { "timed out: $what ${transfers.state.value}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** MainActivity as the app starts it, its listener bound to 127.0.0.1, once the controller is ready. */
internal fun MineDropApplication.launch(intent: Intent = Intent(this, MainActivity::class.java)): ActivityController<MainActivity> {
    getSharedPreferences("minedrop", Context.MODE_PRIVATE).edit().putString("listenHost", "127.0.0.1").commit()
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    until("the controller is ready") { transfers.state.value.ready && transfers.state.value.connectionAddress != null }
    return activity
}

/** Closes [controller] on the main thread, where it works. */
internal fun MineDropApplication.close(controller: AndroidTransferController = transfers) {
    val closed = CoroutineScope(Dispatchers.Main).launch { controller.close() }
    until("the controller is closed") { closed.isCompleted }
}
