/*
 * Starts the app and its main activity under Robolectric and checks that the main screen's texts
 * appear. Reading TestServers.media first initializes that object before the app starts.
 */
package com.garnevel.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppTest {
    @Test
    fun launchesTheMainScreen() {
        TestServers.media
        assertTrue(Host.startApp() is GarneVelApp)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Returns as soon as "Look up" shows, or after 20 seconds; the assertion message lists
        // every text on screen.
        Host.run(20.0) { "Look up" in Host.texts() }
        assertTrue(Host.texts().toString(), Host.texts().containsAll(listOf("GarneVel", "Look up", "Download", "Library")))
    }
}
