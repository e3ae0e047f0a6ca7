/*
 * Maps a media page URL to a server slug by its host, asks a remote API which formats that page
 * offers, and streams a chosen format to a local file. fetchInfo stores the slug in
 * MediaInfo.serverSlug, so a later download call can pass it back together with one of the
 * option ids. Both network calls build their connection through open, which sets the shared
 * timeouts and User-Agent, and both disconnect in finally. Non-2xx replies become ServerError,
 * carrying the server's error text or the HTTP code.
 */
package com.garnevel.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Server-fallback client — fetches media through the free-tools API by specifying a site slug.
 */
object ServerFallback {

    /** The media-tools server; the system property "garnevel.media_tools_url" points it elsewhere. */
    private val BASE = System.getProperty("garnevel.media_tools_url") ?: "https://media-tools.example"
    private const val UA = "GarneVel-Android/${BuildConfig.VERSION_NAME}"

    /**
     * Thrown for unsupported hosts, non-2xx replies, missing or empty format lists, and empty
     * downloads.
     */
    class ServerError(message: String) : Exception(message)

    /** host suffix → server slug. First match wins. */
    private val SLUGS: List<Pair<List<String>, String>> = listOf(
        listOf("youtube.com", "youtu.be") to "youtube-video-downloader",
        listOf("instagram.com", "instagr.am") to "instagram-reels-downloader",
        listOf("tiktok.com") to "tiktok-video-downloader",
        listOf("facebook.com", "fb.watch", "fb.com") to "facebook-video-downloader",
        listOf("x.com", "twitter.com", "t.co") to "twitter-video-downloader",
        listOf("pinterest.com", "pin.it") to "pinterest-video-downloader",
        listOf("snapchat.com") to "snapchat-video-downloader",
        listOf("reddit.com", "redd.it") to "reddit-video-downloader",
        listOf("bsky.app") to "bluesky-video-downloader",
        listOf("linkedin.com") to "linkedin-video-downloader",
        listOf("dailymotion.com", "dai.ly") to "dailymotion-video-downloader",
        listOf("vimeo.com") to "vimeo-video-downloader",
        listOf("twitch.tv") to "twitch-clip-downloader",
        listOf("soundcloud.com") to "soundcloud-downloader",
        listOf("loom.com") to "loom-video-downloader"
    )

    /** Returns the server slug for [url]'s host, or null if it isn't one we support. */
    fun slugFor(url: String): String? {
        /**
         * A URL that fails to parse or has no host yields null instead of throwing. The host is
         * lowercased so matching ignores case.
         */
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull() ?: return null
        for ((domains, slug) in SLUGS) {
            // Matches the exact domain or any subdomain. For example, "m.youtube.com" ends with
            // ".youtube.com", while "notyoutube.com" passes neither test. The first matching entry
            // in list order wins.
            if (domains.any { host == it || host.endsWith(".$it") }) return slug
        }
        return null
    }

    /** Asks the server's /formats route for the available options of [url]. */
    suspend fun fetchInfo(url: String): MediaInfo = withContext(Dispatchers.IO) {
        // Checked before any request is made, so an unsupported site fails without network
        // traffic.
        val slug = slugFor(url) ?: throw ServerError("Unsupported site")
        val conn = open("$BASE/api/free-tools/download/formats")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            conn.outputStream.use {
                val body = JSONObject().put("slug", slug).put("url", url).toString()
                it.write(body.toByteArray(Charsets.UTF_8))
            }
            // On an error code the body comes from errorStream, which may be null. In that case
            // the JSON parse below fails and json stays null.
            val ok = conn.responseCode in 200..299
            val stream = if (ok) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().decodeToString() }
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            if (!ok || json == null) {
                // Uses the JSON "error" field if present. When it is blank or the body was not
                // JSON, the message becomes something like "HTTP 502".
                val msg = json?.optString("error").orEmpty().ifBlank { "HTTP ${conn.responseCode}" }
                throw ServerError(msg)
            }

            val arr = json.optJSONArray("options") ?: throw ServerError("No formats")
            val options = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val id = o.getString("id")
                val audio = o.optString("kind") == "audio"
                // Video option ids carry their height, e.g. "video-1080".
                val h = Regex("^video-(\\d+)$").find(id)?.groupValues?.get(1)?.toInt()
                // For the id "video-720", h is 720, so the label is "720p" and the tier is "HD".
                // An audio option is always "MP3"/"Audio" whatever its id. Any other id becomes
                // "Best quality"/"MP4" with heightPx null.
                val label = when {
                    audio -> "MP3"
                    h != null -> "${h}p"
                    else -> "Best quality"
                }
                val tier = when {
                    audio -> "Audio"
                    h != null -> tierTag(h)
                    else -> "MP4"
                }
                QualityOption(id, label, tier, audio = audio, height = h)
            }
            // An options array that exists but is empty fails the same way as a missing one.
            if (options.isEmpty()) throw ServerError("No formats")
            // The page URL doubles as the id. The duration defaults to 0 when absent, and
            // fractional seconds are truncated.
            MediaInfo(
                url = url,
                title = json.optString("title").ifBlank { "Video" },
                thumbnail = json.optString("thumbnail").takeIf { it.isNotBlank() },
                durationSec = json.optDouble("duration", 0.0).toInt(),
                uploader = null,
                options = options,
                serverSlug = slug
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The thresholds are minimums checked from the highest down, so 1200 gives "Full HD" and 719
     * gives "SD".
     */
    internal fun tierTag(h: Int): String = when {
        h >= 2160 -> "4K"
        h >= 1440 -> "2K"
        h >= 1080 -> "Full HD"
        h >= 720 -> "HD"
        else -> "SD"
    }

    /** Stream the server file to [dir], returning the local file. */
    fun download(
        url: String,
        slug: String,
        formatId: String?,
        dir: File,
        onProgress: (Float) -> Unit,
        isCanceled: () -> Boolean
    ): File {
        val sb = StringBuilder("$BASE/api/free-tools/download?slug=")
        sb.append(enc(slug)).append("&url=").append(enc(url))
        // A null id or "best" omits the format parameter, leaving the choice to the server.
        if (formatId != null && formatId != "best") {
            sb.append("&format=").append(enc(formatId))
        }
        val conn = open(sb.toString())
        // Replaces the 60-second read timeout set in open for the long transfer. It limits the
        // wait for each read, not the total time.
        conn.readTimeout = 120_000
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                // The raw error body becomes the message as is. An absent or blank body falls back
                // to the HTTP code.
                val msg = conn.errorStream?.use { it.readBytes().decodeToString() }?.ifBlank { null }
                    ?: "HTTP ${conn.responseCode}"
                throw ServerError(msg)
            }
            val name = fileName(conn.getHeaderField("Content-Disposition"), conn.contentType)
            // This is -1 when the server sends no length, which makes every chunk report the
            // indeterminate -1 below.
            val total = conn.contentLengthLong
            val out = File(dir, name)
            conn.inputStream.use { input ->
                out.outputStream().use { os ->
                    val buf = ByteArray(64 * 1024)
                    var read: Int
                    var written = 0L
                    var lastPct = -1
                    while (true) {
                        // Checked before each 64 KiB read, so cancellation takes effect between
                        // chunks. This method does not delete the partly written file.
                        if (isCanceled()) throw InterruptedException("canceled")
                        read = input.read(buf)
                        if (read < 0) break
                        os.write(buf, 0, read)
                        written += read
                        if (total > 0) {
                            // Reports a whole percent, and only when it changes. For example, 3 MB
                            // written of 10 MB gives 30.
                            val pct = (written * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct.toFloat()) }
                        } else onProgress(-1f)
                    }
                }
            }
            // A 2xx reply with no body still fails, and the zero-length file is not removed here.
            if (out.length() == 0L) throw ServerError("Empty file")
            return out
        } finally {
            conn.disconnect()
        }
    }

    internal fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        c.setRequestProperty("User-Agent", UA)
        return c
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Sanitized name from Content-Disposition, with an extension guessed from the content type if missing. */
    private fun fileName(disposition: String?, contentType: String?): String {
        // Tries the extended filename* form first and percent-decodes it. The plain filename=
        // form, quoted or not, is the fallback.
        val fromStar = disposition?.let { Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(it) }
            ?.let { URLDecoder.decode(it.groupValues[1], "UTF-8") }
        val plain = disposition?.let { Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(it) }
            ?.groupValues?.get(1)
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe each
        // become an underscore.
        val base = (fromStar ?: plain ?: "").replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        // Any dot counts as an extension, and such a name is kept up to 120 characters. Otherwise
        // the base is cut to 110 characters and "mp3" or "mp4" is added from the content type, so
        // "clip" with audio/mpeg becomes "clip.mp3".
        if (base.contains('.')) return base.take(120)
        val ext = if (contentType?.contains("audio") == true) "mp3" else "mp4"
        // With no usable name, a millisecond timestamp gives the file its name.
        val name = base.ifBlank { "GarneVel-${System.currentTimeMillis()}" }.take(110)
        return "$name.$ext"
    }
}
