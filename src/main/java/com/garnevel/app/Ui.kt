/*
 * Shared Compose building blocks for the app's screens: a colour palette, a vector icon builder,
 * card and badge containers, a platform label derived from a link's host, and download thumbnails
 * loaded through a memory cache with disk and content fallbacks. It also has plain formatters for
 * duration, relative time and file size, plus intent launchers that open or share links and media
 * in other apps, each wrapping failure in a Result.
 */
package com.garnevel.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.text.format.Formatter
import android.util.LruCache
import android.util.Size
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val Bg = Color(0xFF07060F)
val Surface1 = Color(0xFF110F1E)
val Surface2 = Color(0xFF1A1730)
val Surface3 = Color(0xFF242040)
val Line = Color(0xFF2A2645)
val Violet = Color(0xFF7C5CFF)
val VioletSoft = Color(0xFFB9A8FF)
val Pink = Color(0xFFFF5CAA)
val Muted = Color(0xFF9C98B8)
val Danger = Color(0xFFFF6B81)
val Success = Color(0xFF4ADE9B)
val BrandGradient = Brush.linearGradient(listOf(Violet, Color(0xFFA35CFF), Pink))

/**
 * The viewport is 24×24 units, so path data must use coordinates from 0 to 24; the black fill is
 * only a base, since Icon replaces it with its tint.
 */
internal fun icon(name: String, path: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(addPathNodes(path), fill = SolidColor(Color.Black)).build()

@Composable
fun Card(radius: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clipping comes before background so the fill follows the rounded corners, and the border
    // reuses the same shape so its outline lines up.
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(radius.dp)).background(Surface1).border(1.dp, Line, RoundedCornerShape(radius.dp)),
    ) { content() }
}

@Composable
fun Badge(
    text: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Black.copy(alpha = 0.72f),
    textColor: Color = Color.White,
) {
    // Background is applied before padding, so the rounded pill also covers the padded area around
    // the text.
    Text(
        text,
        modifier =
            modifier
                .background(backgroundColor, RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** Display name and brand colour of the site a link points to. */
data class Platform(val name: String, val color: Color)

fun platformOf(url: String): Platform {
    val host = runCatching { Uri.parse(url).host.orEmpty().lowercase().removePrefix("www.").removePrefix("m.") }.getOrDefault("")
    /**
     * The first matching branch wins, so order matters; "youtu" covers both youtube.com and
     * youtu.be, while X needs an exact "x.com" to avoid hosts that merely contain "x.com".
     */
    return when {
        "youtu" in host -> Platform("YouTube", Color(0xFFFF4E45))
        "tiktok" in host -> Platform("TikTok", Color(0xFF25F4EE))
        host.contains("instagram") || host.contains("instagr.am") -> Platform("Instagram", Color(0xFFE1306C))
        host.contains("facebook") || host.contains("fb.") -> Platform("Facebook", Color(0xFF1877F2))
        host == "x.com" || host.contains("twitter") -> Platform("X", Color(0xFFE7E9EA))
        host.contains("reddit") -> Platform("Reddit", Color(0xFFFF4500))
        host.contains("vimeo") -> Platform("Vimeo", Color(0xFF1AB7EA))
        host.contains("pinterest") || host.contains("pin.it") -> Platform("Pinterest", Color(0xFFE60023))
        host.contains("twitch") -> Platform("Twitch", Color(0xFF9146FF))
        else ->
            host.substringBeforeLast('.').substringAfterLast('.').let { d ->
                val name = d.replaceFirstChar { it.uppercase() }.ifBlank { "Web" }
                Platform(name, VioletSoft)
            }
    }
}

/** Small coloured dot for the platform, optionally followed by its name. */
@Composable
fun PlatformDot(p: Platform, showName: Boolean = true) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 50 percent corner radius turns the square into a circle.
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(p.color))
        if (showName) {
            Spacer(Modifier.width(5.dp))
            Text(p.name, color = Muted, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/** Item thumbnails, memory-cached by id and bounded by bitmap byte size. */
private val thumbCache =
    object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

/**
 * Runs on the IO dispatcher and tries, in order, the memory cache, the stored thumb file, the
 * MediaStore thumbnail and finally the item's own thumbnail. The last two are written back through
 * saveThumb, and any hit is put in memory. A null result is never cached, so a later call tries
 * again.
 */
private suspend fun loadItemThumb(ctx: Context, d: DownloadItem): Bitmap? =
    withContext(Dispatchers.IO) {
        thumbCache.get(d.id)?.let { return@withContext it }
        var bmp: Bitmap? = DownloadStore.thumbFile(d.id)?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) }
        // Saved copies: read MediaStore's thumbnail and cache it.
        if (bmp == null) {
            val uri = d.savedUri
            // ContentResolver.loadThumbnail exists only from API 29, and audio items are skipped
            // here. runCatching turns a missing or unreadable file into null, so the next fallback
            // runs.
            if (Build.VERSION.SDK_INT >= 29 && !d.option.audio && uri != null) {
                bmp = runCatching { ctx.contentResolver.loadThumbnail(uri, Size(480, 270), null) }.getOrNull()
                bmp?.let { DownloadStore.saveThumb(d.id, it) }
            }
        }
        // Last resort: load the item's own thumbnail and cache it.
        if (bmp == null) {
            bmp = d.thumbnail?.let { loadThumbnail(it) }
            bmp?.let { DownloadStore.saveThumb(d.id, it) }
        }
        bmp?.also { thumbCache.put(d.id, it) }
    }

@Composable
fun ItemThumb(d: DownloadItem, modifier: Modifier, size: Int = 28) {
    val ctx = LocalContext.current
    val bmp by
        produceState(thumbCache.get(d.id), d.id, d.savedUri) {
            if (value == null) value = loadItemThumb(ctx, d)
        }
    Box(modifier.background(Surface2), contentAlignment = Alignment.Center) {
        if (bmp != null) {
            // The `!!` is needed because a delegated property cannot be smart-cast after the null
            // check.
            Image(bmp!!.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Placeholder for when no bitmap could be found: a soft gradient under a music or
            // library glyph.
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Violet.copy(alpha = 0.35f), Pink.copy(alpha = 0.18f)))))
            Icon(if (d.option.audio) AppIcons.music else AppIcons.library, null, Modifier.size(size.dp), tint = Color.White.copy(alpha = 0.7f))
        }
        // Audio items that do have artwork get a darkening scrim and a music glyph, so they stay
        // distinguishable from video.
        if (bmp != null && d.option.audio) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
            Icon(AppIcons.music, null, Modifier.size(size.dp), tint = Color.White)
        }
    }
}

fun formatDuration(sec: Int): String? {
    // Zero or negative durations return null, so callers can hide the label. For 3725 seconds,
    // h=1, m=125/60=2 and s=5 give "1:02:05"; for 125 seconds the hour part is dropped, giving
    // "2:05".
    if (sec <= 0) return null
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Short relative time label with minute resolution; under a minute reads "Just now". */
fun timeAgo(ms: Long): String {
    // Future timestamps give a negative difference and also read "Just now".
    if (System.currentTimeMillis() - ms < DateUtils.MINUTE_IN_MILLIS) return "Just now"
    return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
        .toString()
}

/**
 * Uses the platform's locale-aware short units.
 */
fun formatSize(ctx: Context, bytes: Long): String = Formatter.formatShortFileSize(ctx, bytes)

/**
 * Any failure, such as having no app that can handle the link, is returned as a failed Result and
 * shows no message.
 */
fun openUrl(ctx: Context, url: String): Result<Unit> =
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

/** Media playback / sharing through other apps. */
fun openMedia(ctx: Context, uri: Uri, mime: String?): Result<Unit> =
    runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime ?: "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
        .onFailure {
            // The toast is shown for any failure, and the failed Result is still returned to the
            // caller.
            Toast
                .makeText(ctx, "No app found to open this file", Toast.LENGTH_SHORT)
                .show()
        }

fun shareMedia(ctx: Context, uri: Uri, mime: String?): Result<Unit> =
    runCatching {
        // Wraps the send intent in a chooser with no title; unlike openMedia, a failure here is
        // only reported through the Result.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(mime ?: "video/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                null,
            ),
        )
    }
