package com.garnevel.app

import android.content.Context
import android.util.Log
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wraps youtubedl-android: engine start-up, updates, metadata lookups and
 * download requests. Video downloads are merged to MP4 and always pass
 * --no-playlist so a shared link fetches only that one item.
 */
object Engine {

    private const val TAG = "Engine"
    private const val PREFS = "engine"
    private const val KEY_LAST_UPDATE = "last_update_ms"
    /**
     * The check in start uses a strict greater-than against this value. A stored time of 0 (no
     * update recorded) therefore always triggers an update, and an update recorded 23 hours
     * earlier does not.
     */
    private val UPDATE_EVERY_MS = TimeUnit.HOURS.toMillis(24)

    /**
     * Set to Ready after init, Failed if init throws, and Updating while updateBlocking runs. The
     * finally block in updateBlocking then puts it back to Ready.
     */
    private val _state = MutableStateFlow<EngineState>(EngineState.Starting)
    val state: StateFlow<EngineState> = _state

    /**
     * Completed exactly once by start, either normally or with the init exception. Every caller of
     * awaitReady waits on it, so a failed init makes those calls throw instead of hanging.
     */
    private val ready = CompletableDeferred<Unit>()

    /** Initialise the engine and update it when the last update is over a day old. */
    fun start(context: Context) {
        // All of start runs on the calling thread, including any network update below, so it
        // blocks until both finish.
        try {
            YoutubeDL.init(context)
            FFmpeg.init(context)
            _state.value = EngineState.Ready(YoutubeDL.version(context))
            ready.complete(Unit)
        } catch (e: Throwable) {
            Log.e(TAG, "init failed", e)
            _state.value = EngineState.Failed(e.message ?: "Engine failed to start")
            ready.completeExceptionally(e)
            // Returning here means no auto-update is tried against an engine that never
            // initialised.
            return
        }

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_UPDATE, 0L)
        if (System.currentTimeMillis() - last > UPDATE_EVERY_MS) {
            // updateBlocking already catches failures of the update itself. This runCatching also
            // covers the YoutubeDL.version call, which sits outside that try.
            runCatching { updateBlocking(context) }
                .onFailure { Log.w(TAG, "auto-update failed", it) }
        }
    }

    /**
     * Suspends until start has finished init. Rethrows the init exception if init failed.
     */
    suspend fun awaitReady() = ready.await()

    /** Update yt-dlp to the nightly channel once the engine is ready. */
    suspend fun update(context: Context): Boolean = withContext(Dispatchers.IO) {
        awaitReady()
        updateBlocking(context)
    }

    private fun updateBlocking(context: Context): Boolean {
        val installed = YoutubeDL.version(context)
        // Observers see the version that was installed before the update while it runs.
        _state.value = EngineState.Updating(installed)
        val ok = try {
            val status = YoutubeDL
                .updateYoutubeDL(context, YoutubeDL.UpdateChannel.NIGHTLY)
            // The timestamp is written only after a successful update, so a failed update is
            // retried on the next start.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_UPDATE, System.currentTimeMillis()).apply()
            Log.i(TAG, "engine update: $status")
            true
        } catch (e: Throwable) {
            Log.w(TAG, "engine update failed", e)
            false
        } finally {
            // Runs on success and failure alike. It reports whatever version is installed
            // afterwards and replaces the Updating state.
            _state.value = EngineState.Ready(YoutubeDL.version(context))
        }
        return ok
    }

    /** Fetch metadata + available qualities for a URL. */
    suspend fun fetchInfo(ctx: Context, url: String): MediaInfo = withContext(Dispatchers.IO) {
        awaitReady()
        // nanoTime gives each lookup its own directory for the cookies file. The finally block
        // below deletes it even when getInfo throws.
        val cache = File(ctx.cacheDir, "info/${System.nanoTime()}")
        val request = YoutubeDLRequest(url).apply {
            addOption("--no-playlist")
            addOption("--socket-timeout", 20)
            SiteLogin.cookiesFileFor(ctx, cache)?.let { addOption("--cookies", it.absolutePath) }
        }
        val info = try {
            YoutubeDL.getInfo(request)
        } finally {
            // remove the temporary cookies directory
            cache.deleteRecursively()
        }

        // A null vcodec is treated like "none", so audio-only and unknown formats are dropped,
        // along with any format whose height is not positive.
        val heights = (info.formats ?: emptyList())
            .filter { (it.vcodec ?: "none") != "none" && it.height > 0 }
            .map { it.height }
        // When no video heights survive, the list holds a single "best" option with a null height.
        // The MP3 option is always appended last.
        val qualities = normalizeHeights(heights).ifEmpty { listOf(0) }.map { h ->
            if (h <= 0) QualityOption("best", "Best quality", "MP4", audio = false, height = null)
            else QualityOption("video-$h", "${h}p", tierTag(h), audio = false, height = h)
        } + QualityOption("audio-mp3", "MP3", "Audio", audio = true, height = null)

        MediaInfo(
            url = info.webpageUrl ?: url,
            title = info.title ?: info.fulltitle ?: "Untitled video",
            thumbnail = info.thumbnail,
            durationSec = info.duration,
            uploader = info.uploader,
            options = qualities,
        )
    }

    /**
     * Map raw stream heights to common tiers. A height counts as a tier if
     * it's within 10% below it; heights below every tier are kept as-is when
     * they are at least 100px. The result is distinct, sorted from highest
     * and limited to six entries.
     */
    internal fun normalizeHeights(raw: List<Int>): List<Int> {
        // Order matters: firstOrNull picks the highest tier the height reaches 90% of. For
        // example, 1050 ≥ 972 maps to 1080, 1300 ≥ 1296 maps to 1440, and 130 ≥ 129.6 maps to 144.
        // A height of 120 stays 120, while 90 is dropped.
        val tiers = listOf(4320, 2160, 1440, 1080, 720, 480, 360, 240, 144)
        return raw.mapNotNull { h ->
            tiers.firstOrNull { h >= it * 0.9 } ?: h.takeIf { it >= 100 }
        }.distinct().sortedDescending().take(6)
    }

    /**
     * Thresholds are checked from the top down, so 1440 is labelled "2K" and anything below 720 is
     * "SD".
     */
    private fun tierTag(h: Int): String = when {
        h >= 2160 -> "4K"
        h >= 1440 -> "2K"
        h >= 1080 -> "Full HD"
        h >= 720 -> "HD"
        else -> "SD"
    }

    /**
     * Build the download request for a quality option: MP3 extraction for
     * audio, otherwise video + audio merged to MP4 up to the chosen height.
     */
    fun buildDownloadRequest(
        ctx: Context,
        url: String,
        option: QualityOption,
        outDir: String,
    ): YoutubeDLRequest = YoutubeDLRequest(url).apply {
        // pass any saved site login as a cookies file
        SiteLogin.cookiesFileFor(ctx, File(outDir, ".auth"))?.let {
            // The cookies file goes in a ".auth" directory inside the output directory, when
            // SiteLogin returns one.
            addOption("--cookies", it.absolutePath)
        }
        // only the linked item, never the whole playlist
        addOption("--no-playlist")
        // don't set the file's modification time from the server
        addOption("--no-mtime")
        // fail instead of hanging on a dead connection
        addOption("--socket-timeout", 20)
        // retry transient failures before reporting an error
        addOption("--retries", 5)
        addOption("--fragment-retries", 10)
        // download fragmented streams in parallel
        addOption("--concurrent-fragments", 4)
        // The title is cut to at most 80 bytes, which keeps long titles from producing overlong
        // file names.
        addOption("-o", "$outDir/%(title).80B.%(ext)s")

        if (option.audio) {
            // Best audio-only stream, or the best combined stream if there is no separate audio.
            addOption("-f", "ba/b")
            // Audio quality 0 asks for the highest-quality MP3 encoding.
            addOption("-x"); addOption("--audio-format", "mp3"); addOption("--audio-quality", "0")
            addOption("--embed-thumbnail")
        } else {
            val h = option.height
            if (h != null) {
                // prefer H.264 + m4a up to the chosen height, then fall back
                // to any stream up to that height, then to the best available
                addOption(
                    "-f",
                    "bv*[height<=$h][vcodec^=avc]+ba[ext=m4a]/" +
                        "bv*[height<=$h]+ba/b[height<=$h]/bv*+ba/b",
                )
                // Merging to MP4 applies whenever separate video and audio streams are picked.
                addOption("--merge-output-format", "mp4")
            } else {
                // Used for the "best" option, which has no height: H.264 with m4a first, then any
                // video with audio, then the best single file.
                addOption("-f", "bv*[vcodec^=avc]+ba[ext=m4a]/bv*+ba/b")
                addOption("--merge-output-format", "mp4")
            }
        }
    }

    /** Detect "log in to see this" situations from an extractor error. */
    fun isLoginWall(raw: String?): Boolean {
        // A null message becomes empty and matches nothing, so the result is false.
        val e = raw.orEmpty().lowercase()
        // Rate-limit messages are counted as a login wall here as well.
        return "login required" in e || "redirected to the login page" in e ||
            "rate-limit" in e ||
            "requires authentication" in e || "log in to" in e || "you need to log in" in e ||
            "logged-in" in e || ("private" in e && "instagram" in e)
    }

    /** Turn raw yt-dlp errors into plain language people can act on. */
    fun friendlyError(raw: String?): String {
        val e = raw.orEmpty()
        val l = e.lowercase()
        // The first matching branch wins. For example, "HTTP Error 429" gets the verify-connection
        // message before the login-wall check runs, and "private video" is reported as private
        // even if it mentions Instagram.
        return when {
            "unable to resolve host" in l || "network is unreachable" in l ||
                "failed to resolve" in l ->
                "No internet connection. Check your Wi-Fi or mobile data and try again."
            "limit reached" in l || "slow down" in l || "short break" in l ->
                "Too many downloads in a short time. Please try again in a little while."
            "unsupported url" in l ->
                "That link isn't supported. Paste a link to a single video or post."
            "private video" in l || "this video is private" in l ->
                "This video is private, so it can't be downloaded."
            "confirm your age" in l || "age-restricted" in l ->
                "This video is age-restricted and needs a signed-in account."
            "not a bot" in l || "http error 429" in l ->
                "The site asked to verify this connection. Switch between Wi-Fi and mobile data, then try again."
            // This also catches the rate-limit wording accepted by isLoginWall when none of the
            // earlier rate-limit phrases matched.
            isLoginWall(raw) || "sign in" in l ->
                "This site only shows this post to signed-in users."
            "http error 404" in l || "not available" in l || "has been removed" in l ->
                "This video isn't available any more (removed, or blocked in your country)."
            "no space left" in l ->
                "Your phone is out of storage space."
            "timed out" in l || "timeout" in l || "connection reset" in l ->
                "The connection dropped. Check your internet and try again."
            else ->
                "Couldn't download this link. Make sure it's a public video, then try again."
        }
    }
}
