/*
 * Tests the remote config and the updater against the test servers. release() fetches the config
 * and takes its update. update() runs Updater.run to the end on a changed copy of that release and
 * returns the updater's final state with cache/updates/update.apk. A successful update must leave
 * that file byte for byte equal to stubs/updates/files/garnevel-8.apk.
 */
package com.garnevel.app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RemoteTest {
    private val newApk = File(Host.stubs, "updates/files/garnevel-8.apk")

    @Before
    fun startServers() {
        TestServers.media
    }

    /**
     * Throws if the fetch gives null or the config has no update.
     */
    private fun release(): AppRelease = runBlocking { Remote.fetch() }!!.update!!

    /** Runs the updater on [r] and returns its end state and the file left to install, if any. */
    private fun update(r: AppRelease): Pair<UpdateState, File> {
        val app = Host.startApp()
        runBlocking { Updater.run(app, r) }
        return Updater.state.value to File(app.cacheDir, "updates/update.apk")
    }

    @Test
    fun theServedConfigIsRead() {
        val config = runBlocking { Remote.fetch() }!!
        val update = config.update!!
        assertEquals(8, update.versionCode)
        assertEquals("Faster lookups.", update.notes)
        // The armeabi-v7a entry's size is the length of the expected release file.
        assertEquals(newApk.length(), update.apk.getValue("armeabi-v7a").size)
        assertEquals(setOf("x86_64", "arm64-v8a", "armeabi-v7a"), update.patches.map { it.abi }.toSet())
        // The ads map has exactly these three keys, and the result slot's height is 90.
        assertEquals(setOf("home", "result", "library"), config.ads.keys)
        assertEquals(90, config.ads.getValue("result").height)
        assertFalse(config.forceUpdate)
    }

    @Test
    fun theReleaseFileIsDownloadedAndChecked() {
        // With no patches, the update has to download the whole release file.
        val (state, file) = update(release().copy(patches = emptyList()))
        // Both ReadyToInstall and NeedsPermission count as a good download, because the file must
        // match either way.
        assertTrue(state.toString(), state == UpdateState.ReadyToInstall || state == UpdateState.NeedsPermission)
        assertArrayEquals(newApk.readBytes(), file.readBytes())
    }

    @Test
    fun aFileThatDoesNotMatchItsHashFails() {
        val r = release()
        // Every ABI entry gets a sha256 that the file cannot match, so the check fails and the
        // downloaded file must be gone.
        val (state, file) = update(r.copy(patches = emptyList(), apk = r.apk.mapValues { it.value.copy(sha256 = "00") }))
        assertEquals(UpdateState.Failed("The update didn't download correctly. Try again."), state)
        assertFalse(file.exists())
    }

    @Test
    fun aPatchTurnsTheInstalledApkIntoTheRelease() {
        // The release file itself can't be fetched, so only the patch can give it.
        val r = release()
        // Both apkUrl and each ABI's url point at an address that cannot be fetched, while the
        // patches stay as served.
        val (state, file) = update(r.copy(apkUrl = "http://127.0.0.1:1/none", apk = r.apk.mapValues { it.value.copy(url = "http://127.0.0.1:1/none") }))
        assertTrue(state.toString(), state == UpdateState.ReadyToInstall || state == UpdateState.NeedsPermission)
        assertArrayEquals(newApk.readBytes(), file.readBytes())
    }
}
