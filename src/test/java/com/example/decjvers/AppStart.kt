package com.example.decjvers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in Robolectric the way Android does (the launcher intent from the manifest), writes
 * a picture of the screen to target/screenshot.png and prints what is shown.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val activity = startApp().get()
        val decorView = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Activity shown: ${activity.javaClass.name}")
        println("URL loaded: ${shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
        println("Screenshot: target/screenshot.png")
    }
}
