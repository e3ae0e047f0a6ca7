package com.garnevel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DownloadTest {
    private val best = QualityOption("best", "Best quality", "MP4", audio = false, height = null)
    private val mp3 = QualityOption("audio-mp3", "MP3", "Audio", audio = true, height = null)

    @Before
    fun startServers() {
        TestServers.media
    }

    /** Queues [item] as the app does and runs the service until it leaves the active states. */
    private fun download(item: DownloadItem, until: (DownloadItem) -> Boolean = { !it.active }): DownloadItem {
        // The item must be added to DownloadStore before the service starts, because the service
        // is given only the id.
        val app = Host.startApp()
        DownloadStore.add(item)
        DownloadService.start(app, item.id)
        // Waits at most 120 seconds. DownloadStore.get must keep returning the item, or the !!
        // throws.
        Host.run(120.0) { until(DownloadStore.get(item.id)!!) }
        return DownloadStore.get(item.id)!!
    }

    @Test
    fun theEngineDownloadsALinkIntoTheMediaStore() {
        val done = download(DownloadItem(url = "${TestServers.media}/media/clip.mp4", title = "clip", thumbnail = null, option = best))
        // The item's error is the assertion message, so a failed download shows its reason.
        assertEquals(done.error, DownloadStatus.DONE, done.status)
        assertEquals("video/mp4", done.mime)
        assertEquals(done.sizeBytes, Host.media.bytes(done.savedUri!!).size.toLong())
        // The notification follows the stored status on the service's thread.
        Host.run(5.0) { "Saved: clip: In Gallery › Movies › GarneVel" in Host.notifications() }
        assertTrue(Host.notifications().toString(), "Saved: clip: In Gallery › Movies › GarneVel" in Host.notifications())
    }

    @Test
    fun theServerDownloadsALinkItKnows() {
        val url = "https://www.instagram.com/reel/clip/"
        // serverSlug comes from ServerFallback.slugFor for the same link. The MP3 option expects
        // audio/mpeg and more than 1000 saved bytes.
        val done = download(DownloadItem(url = url, title = "Test Clip", thumbnail = null, option = mp3, serverSlug = ServerFallback.slugFor(url)))
        assertEquals(done.error, DownloadStatus.DONE, done.status)
        assertEquals("audio/mpeg", done.mime)
        assertTrue(Host.media.bytes(done.savedUri!!).size > 1000)
    }

    @Test
    fun aFailingDownloadEndsFailedWithItsFriendlyMessage() {
        val failed = download(DownloadItem(url = "${TestServers.media}/media/gone.mp4", title = "gone", thumbnail = null, option = best))
        val msg = "This video isn't available any more (removed, or blocked in your country)."
        assertEquals(DownloadStatus.FAILED, failed.status)
        assertEquals(msg, failed.error)
        Host.run(5.0) { "Couldn't download: gone: $msg" in Host.notifications() }
        assertTrue(Host.notifications().toString(), "Couldn't download: gone: $msg" in Host.notifications())
        // A failed download leaves no saved uri.
        assertEquals(null, failed.savedUri)
    }

    @Test
    fun cancelEndsCanceled() {
        // A media site that sends the start of a long file, then stalls.
        val server = ServerSocket(0)
        // The accept loop and each connection run on daemon threads, so they cannot keep the JVM
        // alive.
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) {
                    runCatching {
                        val reader = socket.getInputStream().bufferedReader()
                        // Reads the request headers up to the blank line that ends them.
                        while (reader.readLine().orEmpty().isNotEmpty()) Unit
                        val out = socket.getOutputStream()
                        // The response promises 100,000,000 bytes but sends only 200,000, then
                        // sleeps a minute. The download stays active with progress above zero.
                        out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 100000000\r\n\r\n".toByteArray())
                        out.write(ByteArray(200_000))
                        out.flush()
                        Thread.sleep(60_000)
                    }
                    // Closes the socket after the sleep, or after any failure that runCatching
                    // swallowed.
                    socket.close()
                }
            }
        }
        val item = DownloadItem(url = "http://127.0.0.1:${server.localPort}/long.mp4", title = "long", thumbnail = null, option = best)
        // Waits only until some bytes have arrived, so the cancel hits a running transfer.
        download(item) { it.progress > 0f }
        DownloadService.cancelNow(item.id)
        val workDir = File(Host.startApp().cacheDir, "dl/${item.id}")
        // The work folder cache/dl/<id> going away is the sign that the cancel has finished
        // cleaning up.
        Host.run(30.0) { !workDir.exists() }
        val canceled = DownloadStore.get(item.id)!!
        assertEquals(DownloadStatus.CANCELED, canceled.status)
        assertEquals(null, canceled.error)
        // A canceled download posts neither the saved nor the failed notification.
        assertTrue(Host.notifications().none { it.startsWith("Saved") || it.startsWith("Couldn't") })
        server.close()
    }
}
