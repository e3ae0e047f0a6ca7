/*
 * The host's part for GarneVel under Robolectric, shared by the start and the tests: creates the
 * real GarneVelApp with the engine's native stand-ins (stubs/engine) as its nativeLibraryDir,
 * registers the media provider stand-in, starts the services the app asks for as the system
 * would, runs the main looper, and reads what is on screen.
 */
package com.garnevel.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer

object Host {
    val stubs: File = File(System.getProperty("garnevel.stubs") ?: "stubs").absoluteFile
    lateinit var media: MediaStoreStandIn
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private val startIds = mutableMapOf<Class<*>, Int>()

    /**
     * Creates the app (tests and the start run with a lazily created application). The engine's
     * init waits on YoutubeDL's lock, held here until nativeLibraryDir points at the stand-ins.
     */
    fun startApp(): Application = synchronized(YoutubeDL) {
        val app = RuntimeEnvironment.getApplication()
        restartUiDispatcher()
        // Frames come as the looper's clock advances; otherwise each frame of an endless animation
        // (a progress spinner) moves the clock on itself and idling never ends.
        ShadowChoreographer.setPaused(true)
        app.applicationInfo.nativeLibraryDir = File(stubs, "engine").path
        // The installed APK, which an update patch starts from.
        app.applicationInfo.sourceDir = File(stubs, "updates/files/garnevel-7.apk").path
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        app
    }

    /**
     * Robolectric empties the main looper between tests, which can drop the message Compose's UI
     * dispatcher posted for its queued work (snapshot changes among it); its flags then say that
     * dispatch is still pending and nothing on it runs again. Clearing them and dispatching once
     * more hands that work on.
     */
    private fun restartUiDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(main, false)
        }
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /**
     * Hands each started service intent to its service with the next start id, one instance per
     * service as long as it runs. As on a device, a service stops only when stopSelf names the
     * last start id.
     */
    fun startRequestedServices() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            var controller = services[cls]
            val shadow = controller?.let { shadowOf(it.get()) }
            if (shadow == null || shadow.isStoppedBySelf && shadow.stopSelfId == startIds[cls]) {
                controller?.destroy()
                controller = Robolectric.buildService(cls, intent).create()
                services[cls] = controller
            }
            val startId = (startIds[cls] ?: 0) + 1
            startIds[cls] = startId
            controller!!.withIntent(intent).startCommand(0, startId)
        }
    }

    /** Runs the main looper and the requested services until [done] or [seconds] pass. */
    fun run(seconds: Double, done: () -> Boolean = { false }) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            startRequestedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** Every window the app shows, dialogs included. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return ArrayList(field.get(instance) as List<View>)
    }

    /** The semantics nodes of every Compose root on screen. */
    fun nodes(): List<SemanticsNode> = windows().flatMap { roots(it) }.flatMap {
        it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }

    private fun roots(v: View): List<RootForTest> = when {
        v is RootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts on screen, in order. */
    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** The title and text of each notification the app shows. */
    fun notifications(): List<String> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(manager).allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
    }

    /** Taps the control showing [text] (or described by it), as a user would; false when none is on screen. */
    fun click(text: String): Boolean {
        var node: SemanticsNode? = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
        }
        while (node != null) {
            node.config.getOrNull(SemanticsActions.OnClick)?.action?.let { return it() }
            node = node.parent
        }
        return false
    }
}
