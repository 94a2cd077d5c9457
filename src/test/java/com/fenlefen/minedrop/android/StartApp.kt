package com.fenlefen.minedrop.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * Starts the app on Robolectric: `mvn -B -q test -Dtest=StartApp -Dseconds=N -Dhost=ADDRESS`.
 * MainActivity comes up through the app's manifest and MineDropApplication, the screen is written
 * to target/screenshots/main.png and each tab to tab-history.png, tab-settings.png and
 * tab-transfer.png, and the app then keeps listening on ADDRESS (127.0.0.1 unless
 * given) for N seconds. Not part of the test suite (surefire runs only the *Test classes).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<MineDropApplication>()
        app.getSharedPreferences("minedrop", Context.MODE_PRIVATE).edit()
            .putString("listenHost", System.getProperty("host", "127.0.0.1")).commit()
        // Robolectric's StatFs reports no space unless told: the received folder has plenty.
        ShadowStatFs.registerStats(ReceivedFiles.root(app).toFile(), 1 shl 30, 1 shl 29, 1 shl 29)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val ready = System.nanoTime() + 20_000_000_000L
        while (!app.transfers.state.value.ready && System.nanoTime() < ready) {
            looper.idle()
            Thread.sleep(20)
        }
        val state = app.transfers.state.value
        println("MineDrop \"${state.name}\": ready=${state.ready}, address ${state.connectionAddress}")

        val view = activity.window.decorView
        fun screenshot(name: String) {
            compose.waitForIdle()
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screen))
            val file = File("target/screenshots/$name.png")
            file.parentFile.mkdirs()
            file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${view.width}x${view.height} -> ${file.absolutePath}")
        }
        screenshot("main")
        // one of each tab, reached through the tab bar
        for ((tab, name) in listOf("Geçmiş" to "tab-history", "Ayarlar" to "tab-settings", "Gönder / Al" to "tab-transfer")) {
            compose.onNodeWithText(tab).performClick()
            screenshot(name)
        }

        val seconds = System.getProperty("seconds", "0").toLong()
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            looper.idle()
            Thread.sleep(50)
        }
        println("listened for $seconds s")
    }
}
