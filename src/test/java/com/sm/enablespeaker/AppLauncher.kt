package com.sm.enablespeaker

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.StubServer
import java.io.File

/**
 * The app's start under Robolectric (not a test: run it with `mvn -q test -Dtest=AppLauncher`).
 * Serves stubs/data through the stand-in server, starts the launcher, follows the activities that
 * it opens, prints the one in front and saves its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun start() {
        val server = StubServer(
            8089,
            mapOf("/app/getAds" to File("stubs/data/ads.json"), "/store/listing" to File("stubs/data/store.json"))
        ).start()
        try {
            Host.boot()
            var front: Activity = Host.launch()
            Host.waitFor { shadowOf(Host.app).peekNextStartedActivity() != null }
            while (true) {
                Host.waitFor { true }
                val intent = Host.nextStarted() ?: break
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                front = Robolectric.buildActivity(cls, intent).setup().get()
            }
            println("In front: ${front.javaClass.name}")
            val view = front.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to target/screen.png")
        } finally {
            server.stop()
        }
    }
}
