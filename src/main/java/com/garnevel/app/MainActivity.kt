/*
 * Routes opened or shared links and clipboard text to MainViewModel and hosts the Compose UI under
 * a fixed dark Material 3 scheme. The launch intent is handled in onCreate only on a fresh start,
 * and later intents go through onNewIntent. onResume calls Updater.onResume and vm.refreshRemote.
 * Regaining window focus triggers a clipboard check, deduplicated by the clip description's
 * timestamp.
 */
package com.garnevel.app

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()
    /**
     * Starts at -1 so the first clip seen counts as new; it is not saved, so a recreated activity
     * checks the current clip once more.
     */
    private var lastClipStamp = -1L   // dedupe: the same clip is only checked once

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark system bars with a transparent scrim, so light icons stay legible.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // A restored instance has already handled its launch intent, so handling it again after
        // rotation or process restore would submit the link twice.
        if (savedInstanceState == null) handle(intent)   // fresh launch only
        setContent {
            // Force-dark: the app follows its own dark palette instead of the
            // system theme, so every surface M3 draws matches the hardcoded
            // dark backgrounds and light foregrounds.
            // secondaryContainer is a translucent violet, which is what M3 uses
            // for a selected NavigationBar item's indicator pill.
            val scheme = darkColorScheme(
                primary = Violet, onPrimary = Color.White,
                secondaryContainer = Violet.copy(alpha = 0.22f),
                onSecondaryContainer = Color.White,
                background = Bg, onBackground = Color.White,
                surface = Surface1, onSurface = Color.White,
                surfaceVariant = Surface2, onSurfaceVariant = Muted,
                error = Danger,
                outline = Line,
            )
            MaterialTheme(colorScheme = scheme) {
                // Content fg defaults to near-white, so custom icons and labels
                // that don't set a color stay visible on the dark background.
                CompositionLocalProvider(LocalContentColor provides Color.White) {
                    Screen(vm)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Updater.onResume(applicationContext)
        // Runs on every resume, including the first one right after onCreate.
        vm.refreshRemote()
    }

    /** Paste-on-focus: when the app regains focus with new text copied, hand
     *  it to the view model. Checks the clipboard *description* first so the
     *  content is only read for new plain-text or HTML clips. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        // Failures such as a denied clipboard read are swallowed; the returns inside are non-local
        // returns from onWindowFocusChanged.
        runCatching {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val desc = cm.primaryClipDescription ?: return
            if (!desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) return
            // The stamp is stored before the content is read, so a clip whose read fails is not
            // retried.
            if (desc.timestamp == lastClipStamp) return
            lastClipStamp = desc.timestamp
            // Only the first item is read; coerceToText turns HTML or URI items into text, and a
            // null result is passed on as-is.
            val text = cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
            vm.checkClipboard(text)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // Other actions, and a null intent, do nothing.
        when (intent?.action) {
            // Opened link carrying the shared URL in its "url" query parameter
            Intent.ACTION_VIEW -> intent.data?.getQueryParameter("url")?.let { vm.onIncoming(it) }
            // Android share sheet: plain text containing the link
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)?.let { vm.onIncoming(it) }
        }
    }
}
