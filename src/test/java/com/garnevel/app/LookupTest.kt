/*
 * Tests the look-up screen fed by shared text. share() builds the ACTION_SEND intent that another
 * app would send to MainActivity. The tests check that a link shows its qualities, that tapping
 * one queues a DownloadItem and a service start, that a text with no link shows an error and
 * queues nothing, and that the library counts and filters saved items.
 */
package com.garnevel.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class LookupTest {
    @Before
    fun startServers() {
        TestServers.media
    }

    private fun share(text: String) {
        // Each test creates the app itself through share.
        val app = Host.startApp()
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun lookingUpShowsQualitiesAndChoosingOneQueuesADownload() {
        // The link sits among other words, so the lookup has to pull it out of the text.
        share("Look at this: ${TestServers.media}/media/clip.mp4 !")
        Host.run(60.0) { "MP3" in Host.texts() }
        assertTrue(Host.texts().toString(), Host.texts().containsAll(listOf("Best quality", "MP4", "MP3", "Audio")))

        // single() also checks that exactly one item was queued.
        assertTrue(Host.click("MP3"))
        val item = DownloadStore.items.value.single()
        assertEquals("${TestServers.media}/media/clip.mp4", item.url)
        assertEquals("audio-mp3", item.option.id)
        // This must come before the next Host.run, which takes started services from the same
        // queue and hands them to the service.
        val started = shadowOf(Host.startApp()).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        // The service intent carries the queued item's id under EXTRA_ID.
        assertEquals(item.id, started.getStringExtra(DownloadService.EXTRA_ID))
        Host.run(2.0) { "Downloading MP3…" in Host.texts() }
        assertTrue("Downloading MP3…" in Host.texts())
    }

    @Test
    fun aTextWithNoLinkShowsTheError() {
        share("nothing to see here")
        Host.run(5.0) { "No link found in what was shared." in Host.texts() }
        assertTrue(Host.texts().toString(), "No link found in what was shared." in Host.texts())
        assertTrue(DownloadStore.items.value.isEmpty())
    }

    @Test
    fun theLibraryListsFinishedItemsByFilter() {
        val app = Host.startApp()
        // Writes 100 zero bytes to a cache file, saves the file through MediaSaver and builds a
        // DONE item from the returned uri and mime.
        fun saved(title: String, name: String, option: QualityOption): DownloadItem {
            val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(100)) }
            val result = MediaSaver.save(app, file)
            return DownloadItem(url = "https://youtu.be/$name", title = title, thumbnail = null, option = option,
                status = DownloadStatus.DONE, savedUri = result.uri, mime = result.mime)
        }
        // One video item and one audio item give the counts All 2, Videos 1 and Audio 1.
        DownloadStore.add(saved("A video", "a.mp4", QualityOption("video-720", "720p", "HD", false, 720)))
        DownloadStore.add(saved("A song", "b.mp3", QualityOption("audio-mp3", "MP3", "Audio", true, null)))
        // Both items are in the store before the activity is created.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.run(5.0) { "Library" in Host.texts() }

        assertTrue(Host.click("Library"))
        Host.run(5.0) { "All 2" in Host.texts() }
        assertTrue(Host.texts().toString(), Host.texts().containsAll(listOf("A video", "A song", "All 2", "Videos 1", "Audio 1")))
        assertTrue(Host.click("Audio 1"))
        // With no done check, this runs the whole second so the filter can apply.
        Host.run(1.0)
        assertTrue("A song" in Host.texts())
        assertFalse("A video" in Host.texts())
    }
}
