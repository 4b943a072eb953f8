package com.example.gpsmapcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

// Starts the app as a phone would, on Robolectric, its host here: run it with
// mvn test -Dtest=StartApp (see README). It prints the screen's texts and writes
// target/screen.png; it does nothing a user would do.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        println("statusText: " + activity.findViewById<TextView>(R.id.statusText).text)
        println("locationText: " + activity.findViewById<TextView>(R.id.locationText).text)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        if (dialog != null && dialog.isShowing) {
            println("dialog title: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            println("dialog message: " + dialog.findViewById<TextView>(android.R.id.message)?.text)
        }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        if (dialog != null && dialog.isShowing) {
            val dialogView = dialog.window!!.decorView
            canvas.translate((screen.width - dialogView.width) / 2f, (screen.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
    }
}
