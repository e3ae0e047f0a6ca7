/*
 * The start: runs GarneVel under Robolectric, which stands in for the Android host.
 *   mvn -q test-compile exec:java -Dexec.args="[link] [seconds] [png] [tap]"
 * Creates the real GarneVelApp and MainActivity, hands the optional link ("-" for none) to the
 * activity as a shared text (ACTION_SEND), starts the services the app asks for, runs the main
 * looper for the given seconds (default 20), then prints the texts on screen, the notifications
 * the app posted and the activities it opened, and saves a PNG of the window (default
 * target/screen.png). A [tap] text is tapped once it shows, as a user would, e.g. a quality such
 * as "MP3"; texts joined by " > " are tapped in turn, e.g. "Menu > Accounts (optional) > Sign in".
 */
package com.garnevel.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("garnevel.start.link", args.getOrElse(0) { "-" }.takeUnless { it == "-" }.orEmpty())
    System.setProperty("garnevel.start.seconds", args.getOrElse(1) { "20" })
    System.setProperty("garnevel.start.png", args.getOrElse(2) { "target/screen.png" })
    System.setProperty("garnevel.start.tap", args.getOrElse(3) { "" })
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartRun {
    @Test
    fun run() {
        val app = Host.startApp()
        val link = System.getProperty("garnevel.start.link").orEmpty()
        val intent = Intent(app, MainActivity::class.java)
        if (link.isNotEmpty()) {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val taps = System.getProperty("garnevel.start.tap").orEmpty().split(" > ").filter { it.isNotEmpty() }.toMutableList()
        Host.run(System.getProperty("garnevel.start.seconds").toDouble()) {
            if (taps.isNotEmpty() && Host.click(taps.first())) taps.removeAt(0)
            false
        }
        println("---- on screen ----")
        Host.texts().forEach(::println)
        println("---- notifications ----")
        Host.notifications().forEach(::println)
        println("---- activities the app opened ----")
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println(it.toUri(0)) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("garnevel.start.png"))
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- window saved to $png ----")
    }
}
