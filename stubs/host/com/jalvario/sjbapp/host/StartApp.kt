/*
 * The host's part of a start, with Robolectric standing in for the phone: it starts the backend
 * stand-in on 127.0.0.1 (which points the app at it through sjbapp.baseUrl), launches MainActivity
 * as the launcher would, and reports what the screen shows: its text on standard output, and a
 * PNG drawn with Robolectric's native graphics in target/start.png. It asserts nothing and is no
 * test; `mvn -B test -Dtest=StartApp` runs it (see README.md).
 */
package com.jalvario.sjbapp.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.jalvario.sjbapp.MainActivity
import com.jalvario.sjbapp.backend.StubBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        println("backend stand-in at " + StubBackend.start())
        val launch = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The first screen loads from the stand-in: give its answers a few seconds to arrive.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = false).printToString(Int.MAX_VALUE))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen drawn to ${png.absolutePath}")
    }
}
