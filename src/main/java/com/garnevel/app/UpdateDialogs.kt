/*
 * Compose UI that turns remote configuration into update prompts, remote ad slots and an update
 * button that follows the shared Updater state. UpdateDialogs chooses between a blocking
 * full-screen dialog when the config forces an update and a dismissible alert that is remembered
 * per release in shared preferences. Both paths hand off to Updater, through UpdateAction or
 * downloadFromDialog. UpdateAction redraws from Updater.state, so starting, installing and
 * retrying go through Updater and show up here only as new states. AdSlotView draws an ad as a
 * loaded bitmap or a WebView, and openLink passes taps on to the system as view intents.
 */
package com.garnevel.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Dark palette shared by the update alert, the update texts and the ad slot frame.
 */
private val DlgBg = Surface1
internal val DlgMuted = Muted
private val DlgLine = Line


/**
 * Shows at most one update UI: the forced wall whenever remote.forceUpdate is set, even with no
 * release; otherwise the soft alert, only when a release exists and its versionCode is above the
 * stored one.
 */
@Composable
fun UpdateDialogs(remote: RemoteConfig) {
    val ctx = LocalContext.current
    val u = remote.update

    // 1) FORCED update — full screen wall, cannot be dismissed or backed out of.
    if (remote.forceUpdate) {
        // Consumes back presses in the host while the wall is up; the dialog properties also
        // ignore back and outside taps, and the empty onDismissRequest leaves nothing that can
        // close it.
        BackHandler { /* swallow back */ }
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Bg)
                    .padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painterResource(R.drawable.brand_mark),
                    null,
                    Modifier.size(84.dp),
                )
                Spacer(Modifier.height(18.dp))
                Text("Update required", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The release notes replace the default message only when there is a release and
                // it has notes.
                Text(
                    u?.notes ?: "This version of GarneVel is no longer supported. Install the latest version to keep downloading.",
                    color = DlgMuted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                // With a release, the wall embeds the full UpdateAction, so progress, the
                // permission prompt and the install step all appear in place.
                if (u != null) {
                    UpdateAction(u, modifier = Modifier.fillMaxWidth())
                } else {
                    // No release to install in-app — direct the user to the download page.
                    Button(
                        onClick = { openLink(ctx, "https://app.example/app/download") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) { Text("Get the latest", fontWeight = FontWeight.SemiBold) }
                }
            }
        }
        return // forced takes over; no dismissible dialog underneath.
    }

    // 2) Soft update — dismissible, shown once per release version.
    if (u == null) return
    // The same file and key are read below and written by dismiss(); remember keeps one handle
    // across recompositions.
    val prefs = remember { ctx.getSharedPreferences("remote", Context.MODE_PRIVATE) }
    // Keyed by versionCode, so a newer release recomputes visibility. Example: with 41 stored and
    // versionCode 42, 41 < 42 and the alert shows; once dismiss stores 42 it stays hidden for 42
    // but shows again for 43. With nothing stored, the default 0 lets any positive versionCode
    // show.
    var show by remember(u.versionCode) {
        mutableStateOf(prefs.getInt("prompted_version", 0) < u.versionCode)
    }
    if (!show) return
    val scope = rememberCoroutineScope()
    val sizeLabel = rememberUpdateSize(u)

    // Every exit (outside tap, Later, Update now) goes through here, so any interaction marks the
    // version as prompted; apply() writes in the background while show = false hides the alert on
    // the next recomposition.
    fun dismiss() {
        prefs.edit().putInt("prompted_version", u.versionCode).apply()
        show = false
    }
    // Update now records the version before it launches downloadFromDialog in this composable's
    // coroutine scope; the size label shows only once rememberUpdateSize has a value.
    AlertDialog(
        onDismissRequest = { dismiss() },
        containerColor = DlgBg,
        icon = { Icon(Icons.Rounded.SystemUpdate, null, tint = Violet) },
        title = { Text("Update available", fontWeight = FontWeight.Bold) },
        text = {
            Text(
                "GarneVel v${u.versionName} is out." + (u.notes?.let { "\n\n$it" } ?: ""),
                color = DlgMuted,
            )
        },
        confirmButton = {
            Button(onClick = {
                dismiss()
                scope.launch { runDialogUpdate(ctx, u) }
            }) { Text(if (sizeLabel != null) "Update now ($sizeLabel)" else "Update now") }
        },
        dismissButton = { TextButton(onClick = { dismiss() }) { Text("Later") } },
    )
}

/**
 * Draws the label above a framed body chosen by ad.type; a type that matches no branch, or an
 * image ad whose bitmap is still null, leaves only the label.
 */
@Composable
fun AdSlotView(ad: AdSlot) {
    val ctx = LocalContext.current
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth()) {
        Text(
            ad.label,
            fontSize = 11.sp,
            color = DlgMuted,
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        )
        // Clipping comes before the border and background so that the content is cut to the same
        // rounded shape as the frame.
        val base = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, DlgLine, shape)
            .background(DlgBg)
        // The html and url types both go to AdWebView with a fixed height of heightDp; AdWebView
        // then chooses between loading the URL and wrapping the markup.
        when (ad.type) {
            "image" -> {
                val src = ad.imageUrl
                // The bitmap slot is recreated for each imageUrl; the effect restarts on a new URL
                // and fills it from loadThumbnail with 1080 as its second argument, or with null
                // when imageUrl is null.
                val bmpState = remember(src) { mutableStateOf<Bitmap?>(null) }
                LaunchedEffect(src) { bmpState.value = src?.let { loadThumbnail(it, 1080) } }
                val bmp = bmpState.value
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = ad.label,
                        contentScale = ContentScale.FillWidth,
                        modifier = base.clickable(enabled = ad.clickUrl != null) {
                            // The handler is enabled only when clickUrl is set, so image ads
                            // without one ignore taps.
                            ad.clickUrl?.let { openLink(ctx, it) }
                        },
                    )
                }
            }
            "html" -> AdWebView(ad, base.height(ad.height.dp))
            "url" -> AdWebView(ad, base.height(ad.height.dp))
        }
    }
}

/**
 * The WebView is built once in the factory and has no update block, so its content comes from the
 * ad seen at first composition; a different ad passed later to the same call site is not reloaded.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun AdWebView(ad: AdSlot, modifier: Modifier) {
    AndroidView(
        modifier = modifier,
        factory = { c ->
            WebView(c).apply {
                // A fully transparent background lets the frame's background from the modifier
                // show behind the page.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Links tapped inside the ad open in the system browser.
                webViewClient = object : WebViewClient() {
                    // Each navigation that the page starts is handed to openLink, and returning
                    // true stops the WebView from loading it itself; the initial loadUrl or
                    // loadDataWithBaseURL call does not pass through here.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        openLink(c, request.url.toString())
                        return true
                    }
                }
                // A url ad with no url falls through to the markup branch, which renders its html
                // or an empty body.
                if (ad.type == "url" && ad.url != null) {
                    loadUrl(ad.url)
                } else {
                    // The markup is wrapped in a page with a device-width viewport and a flex body
                    // that centers it on a transparent background; the base URL gives relative
                    // links and resources something to resolve against.
                    loadDataWithBaseURL(
                        "https://app.example",
                        "<html><head><meta name=viewport content='width=device-width,initial-scale=1'>" +
                            "<style>body{margin:0;display:flex;justify-content:center;align-items:center;" +
                            "background:transparent}</style></head><body>${ad.html ?: ""}</body></html>",
                        "text/html",
                        "utf-8",
                        null,
                    )
                }
            }
        },
    )
}

/**
 * Opens url with whatever app handles a view intent. NEW_TASK lets a non-activity context such as
 * applicationContext start it, and runCatching drops failures such as no matching app, so a bad
 * link simply does nothing.
 */
fun openLink(ctx: Context, url: String) {
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** The size of the update download, formatted like "34.6 MB". Null while sizing
 *  or when the size is unknown. */
@Composable
fun rememberUpdateSize(r: AppRelease): String? {
    val ctx = LocalContext.current
    // Keyed by versionCode, so a new release starts again from null, with no label, until its size
    // arrives.
    var bytes by remember(r.versionCode) { mutableStateOf<Long?>(null) }
    LaunchedEffect(r.versionCode) { bytes = Updater.plannedDownloadSize(ctx.applicationContext, r) }
    // Zero, negative or missing sizes give no label. Example: 34_600_000 / 1_000_000.0 = 34.6,
    // shown as "34.6 MB"; units are decimal megabytes, and String.format uses the default locale's
    // number format.
    val b = bytes?.takeIf { it > 0 } ?: return null
    return String.format("%.1f MB", b / 1_000_000.0)
}

/**
 * The update affordance for a release. Idle → an Update button that starts the
 * update. While downloading it shows the progress and **"Downloading update"**
 * when a **patch** is being fetched, prompts for the "install unknown apps"
 * permission when needed, and offers an install button once the update is ready.
 * On failure the error is shown with a button to retry.
 */
@Composable
fun UpdateAction(r: AppRelease, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Updater.state is one shared flow not tied to r, so every UpdateAction on screen shows the
    // same state; collection pauses while the lifecycle is below started.
    val st by Updater.state.collectAsStateWithLifecycle()
    val sizeLabel = rememberUpdateSize(r)

    // Reached from Idle and from Failed; the result of startUpdate is not read here, and this UI
    // changes only when Updater.state does.
    fun start() { scope.launch { runUpdate(ctx, r) } }

    Column(modifier) {
        when (val s = st) {
            is UpdateState.Downloading -> {
                val what = if (s.isPatch) "Downloading update" else "Downloading"
                // Progress is a fraction shown as a truncated whole percent: 0.427 gives 42.7,
                // then "Downloading · 42%". A null progress shows an ellipsis instead and an
                // indeterminate bar below.
                Text(what + (s.progress?.let { " · ${(it * 100).toInt()}%" } ?: "…"),
                    fontSize = 13.sp, color = DlgMuted)
                Spacer(Modifier.height(6.dp))
                val p = s.progress
                if (p != null) LinearProgressIndicator(
                    progress = { p }, modifier = Modifier.fillMaxWidth(),
                    color = Violet,
                ) else LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Violet)
            }
            UpdateState.Preparing -> {
                Text("Preparing update…", fontSize = 13.sp, color = DlgMuted)
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Violet)
            }
            // Calls Updater.install just like ReadyToInstall; the two states differ only in the
            // prompt text and the button label.
            UpdateState.NeedsPermission -> {
                Text("Allow GarneVel to install updates, then come back here.",
                    fontSize = 13.sp, color = DlgMuted)
                Spacer(Modifier.height(8.dp))
                Button(onClick = { Updater.install(ctx.applicationContext) },
                    modifier = Modifier.fillMaxWidth()) {
                    Text("Allow and install", fontWeight = FontWeight.SemiBold)
                }
            }
            UpdateState.ReadyToInstall -> {
                Button(onClick = { Updater.install(ctx.applicationContext) },
                    modifier = Modifier.fillMaxWidth()) {
                    Text("Install update", fontWeight = FontWeight.SemiBold)
                }
            }
            is UpdateState.Failed -> {
                Text(s.message, fontSize = 13.sp, color = Danger)
                Spacer(Modifier.height(8.dp))
                Button(onClick = { start() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Try again", fontWeight = FontWeight.SemiBold)
                }
            }
            UpdateState.Idle -> {
                // The size appears in the label only after rememberUpdateSize returns a positive
                // size.
                Button(onClick = { start() }, modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp)) {
                    Text(if (sizeLabel != null) "Update now ($sizeLabel)" else "Update now",
                        fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
