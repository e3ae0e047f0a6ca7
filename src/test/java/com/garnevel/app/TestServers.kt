/*
 * Test helper: starts the stand-in servers from stubs/ once per test run on free ports, with a media
 * folder holding a short clip made by ffmpeg, and points the app's settings at them.
 */
package com.garnevel.app

import java.io.File
import java.nio.file.Files

object TestServers {
    /** The media-tools stand-in, which also serves the clip as a plain media site under /media/. */
    val media: String
        get() {
            start()
            return System.getProperty("garnevel.media_tools_url")
        }

    private fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty("garnevel.media_tools_url") != null) return
        val dir = Files.createTempDirectory("garnevel-media").toFile()
        ProcessBuilder(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
            "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
            "-metadata", "title=Test Clip", File(dir, "clip.mp4").path,
        ).inheritIO().start().waitFor()
        val mediaUrl = serve("media_tools_server.py", "--media", dir.path)
        val updatesUrl = serve("updates_server.py")
        System.setProperty("garnevel.media_tools_url", mediaUrl)
        System.setProperty("garnevel.updates_url", "$updatesUrl/api/app/android")
    }

    /** Starts a stubs/ server on a free port and returns its address. */
    private fun serve(script: String, vararg args: String): String {
        val process = ProcessBuilder("python3", File(Host.stubs, script).path, "--port", "0", *args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().removePrefix("port ").trim()
        return "http://127.0.0.1:$port"
    }
}
