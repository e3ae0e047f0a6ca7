/*
 * Holds the main screen's state: the link field, the current lookup, toasts, a clipboard
 * suggestion and a count of finished downloads not yet seen in the library. A lookup turns pasted
 * or shared text into a link, then resolve picks between the on-device extractor and the cloud
 * fallback. Downloads are handed to DownloadStore and DownloadService. The "ui" preferences keep
 * lastQuality, unseen and lastClip across restarts. Each new lookUp cancels the one before it, so
 * only the latest link can set the lookup state.
 */
package com.garnevel.app

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Public and writable by the UI; lookUp overwrites it with the link it extracted.
     */
    val url = MutableStateFlow("")
    private val _lookup = MutableStateFlow<LookupState>(LookupState.Idle)
    val lookup: StateFlow<LookupState> = _lookup
    val downloads = DownloadStore.items
    val engine = Engine.state

    private val _remote = MutableStateFlow<RemoteConfig?>(null)
    val remote: StateFlow<RemoteConfig?> = _remote
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    private val prefs = app.getSharedPreferences("ui", Application.MODE_PRIVATE)

    private val _lastQuality = MutableStateFlow(prefs.getString("lastQuality", null))
    val lastQuality: StateFlow<String?> = _lastQuality
    private val _clipSuggestion = MutableStateFlow<String?>(null)
    val clipSuggestion: StateFlow<String?> = _clipSuggestion
    /**
     * Up to four announcements can wait for a slow collector; past that, tryEmit drops them, and
     * with no collector at all an emission is lost.
     */
    private val _saved = MutableSharedFlow<DownloadItem>(extraBufferCapacity = 4)
    val saved: SharedFlow<DownloadItem> = _saved
    private val _unseen = MutableStateFlow(prefs.getInt("unseen", 0))
    val unseen: StateFlow<Int> = _unseen

    /**
     * The lookup coroutine in flight; lookUp and clear cancel it.
     */
    private var job: Job? = null
    /**
     * Starts at 0, so the first refreshRemote after creation always fetches.
     */
    private var remoteFetchedAt = 0L

    init {
        viewModelScope.launch {
            // Snapshot taken before collecting: the StateFlow replays its current list first, so
            // items already DONE at startup match the snapshot and are not announced.
            var previous = DownloadStore.items.value.associate { it.id to it.status }
            DownloadStore.items.collect { list ->
                for (item in list) {
                    // Announce a download the moment it transitions to DONE.
                    if (item.status == DownloadStatus.DONE &&
                        previous[item.id] != null && previous[item.id] != DownloadStatus.DONE
                    ) {
                        _saved.tryEmit(item)
                        _unseen.value = _unseen.value + 1
                        prefs.edit().putInt("unseen", _unseen.value).apply()
                    }
                }
                // Replaced after every list so each change is compared only with the list just
                // before it.
                previous = list.associate { it.id to it.status }
            }
        }
        // Drop library items whose saved file is gone.
        DownloadStore.pruneMissing(app)
    }

    fun libraryOpened() {
        // Skips the preference write when the count is already zero.
        if (_unseen.value == 0) return
        _unseen.value = 0
        prefs.edit().putInt("unseen", 0).apply()
    }

    fun checkClipboard(text: String?) {
        val found = text?.let { extractUrl(it) } ?: return
        // lastClip is written on dismissal and on every lookUp, so a link already handled is not
        // suggested again.
        if (found == prefs.getString("lastClip", null)) return
        // Suggest the link only if it isn't already the current field or in the library.
        if (found == url.value || DownloadStore.items.value.any { it.url == found }) return
        _clipSuggestion.value = found
    }

    fun dismissClip() {
        _clipSuggestion.value?.let { prefs.edit().putString("lastClip", it).apply() }
        _clipSuggestion.value = null
    }

    fun useClip() {
        val found = _clipSuggestion.value ?: return
        // Dismissing first records the link as handled before the lookup starts.
        dismissClip()
        url.value = found
        lookUp()
    }

    /** Refresh the remote config; self-throttled to once every 10 minutes. */
    fun refreshRemote() {
        // Keep the library honest: drop entries whose phone file is gone.
        DownloadStore.pruneMissing(getApplication())
        val now = System.currentTimeMillis()
        // 600_000 ms is 10 minutes: a call at 9:59 after the last fetch returns here, one at 10:00
        // fetches.
        if (now - remoteFetchedAt < 600_000) return
        remoteFetchedAt = now
        viewModelScope.launch {
            // A null result keeps the previous config.
            Remote.fetch()?.let { _remote.value = it }
        }
    }

    /** Handle a link shared into the app from another app. */
    fun onIncoming(text: String) {
        val found = extractUrl(text)
        if (found == null) {
            _toast.value = "No link found in what was shared."
            return
        }
        url.value = found
        lookUp()
    }

    /**
     * Find the first http(s) link in the url field and inspect it, replacing any
     * lookup still in flight.
     */
    fun lookUp() {
        val found = extractUrl(url.value)
        if (found == null) {
            _lookup.value = LookupState.Error("Paste a full link, e.g. https://youtu.be/…")
            return
        }
        url.value = found
        // The pasted/shared link is already here — never also suggest it on return
        // to the app, and never re-suggest one we've already handled.
        prefs.edit().putString("lastClip", found).apply()
        if (_clipSuggestion.value == found) _clipSuggestion.value = null
        // Cancelling first stops an older lookup from overwriting the state with a stale result.
        job?.cancel()
        _lookup.value = LookupState.Loading
        job = viewModelScope.launch {
            try {
                val info = resolve(found)
                // Resolved first, then the thumbnail; no thumbnail link gives a null bitmap.
                val bitmap = info.thumbnail?.let { loadThumbnail(it) }
                _lookup.value = LookupState.Ready(info, bitmap)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Throwable) {
                _lookup.value = LookupState.Error(Engine.friendlyError(e.message))
            }
        }
    }

    /**
     * Resolve [link] to a MediaInfo. A signed-out Instagram link the cloud can
     * handle goes to the cloud first; everything else goes to the on-device
     * extractor, with the cloud as a fallback when it has a slug for the link.
     * On a failed fallback the extractor's error is the one reported.
     */
    private suspend fun resolve(link: String): MediaInfo {
        val app = getApplication<Application>()
        val instagram = Site.forUrl(link) == Site.INSTAGRAM
        val signedInInstagram = instagram && SiteLogin.isSignedIn(app, Site.INSTAGRAM)
        // A slug means the cloud fallback can serve this link.
        val hasSlug = ServerFallback.slugFor(link) != null

        // Signed out and the cloud can handle this link: ask the cloud first.
        if (instagram && !signedInInstagram && hasSlug) {
            try {
                return ServerFallback.fetchInfo(link)
            } catch (_: Throwable) {
                // Cloud failed; fall through to the on-device extractor below.
            }
        }

        // On success the try returns from resolve; otherwise the caught throwable becomes
        // extractorError.
        val extractorError = try {
            return Engine.fetchInfo(app, link)
        } catch (e: Throwable) {
            // Cancellation must propagate and not be treated as an extractor failure.
            if (e is CancellationException) throw e
            e
        }

        // Offline, the "No internet" message is the whole story.
        val offline = Engine.friendlyError(extractorError.message).startsWith("No internet")
        // Signed-out Instagram is excluded because the cloud was already tried above. For example,
        // a signed-in Instagram link with a slug whose extraction fails while online goes to the
        // cloud.
        val cloudHelpful = hasSlug &&
            !(instagram && !signedInInstagram) &&
            !offline

        if (!cloudHelpful) throw extractorError

        return try {
            ServerFallback.fetchInfo(link)
        } catch (t: Throwable) {
            // Cancellation propagates; otherwise prefer the extractor's diagnostic over a cloud
            // failure.
            if (t is CancellationException) throw t
            throw extractorError
        }
    }

    fun clear() {
        job?.cancel()
        url.value = ""
        _lookup.value = LookupState.Idle
    }

    fun download(info: MediaInfo, option: QualityOption, thumb: Bitmap?) {
        // The thumbnail is saved under item.id before add, so the stored item can find it.
        val item = DownloadItem(
            url = info.url, title = info.title, thumbnail = info.thumbnail,
            option = option, serverSlug = info.serverSlug,
            uploader = info.uploader, durationSec = info.durationSec,
        )
        thumb?.let { DownloadStore.saveThumb(item.id, it) }
        DownloadStore.add(item)
        DownloadService.start(getApplication(), item.id)
        // Remembered in memory and in preferences for the next quality choice.
        _lastQuality.value = option.id
        prefs.edit().putString("lastQuality", option.id).apply()
        _toast.value = "Downloading ${option.label}…"
    }

    fun downloadAgain(item: DownloadItem) {
        url.value = item.url
        lookUp()
    }

    /** Delete the saved file from the phone and remove the item from Library.
     *  Best-effort: the Library entry is always removed, and a failed delete is
     *  reported so the user can remove the file from Gallery. */
    fun deleteFromPhone(item: DownloadItem) {
        val app = getApplication<Application>()
        // No savedUri counts as removed; a delete that throws or affects zero rows counts as
        // failed.
        val removed = item.savedUri?.let {
            runCatching { app.contentResolver.delete(it, null, null) > 0 }.getOrDefault(false)
        } ?: true
        DownloadStore.remove(item.id)
        _toast.value = if (removed) "Deleted from your phone"
            else "Removed from Library. Delete the file in Gallery."
    }

    fun retry(item: DownloadItem) {
        // Status, progress and error are reset before the service is started again for this id.
        DownloadStore.edit(item.id) { it.copy(status = DownloadStatus.QUEUED, progress = 0f, error = null) }
        DownloadService.start(getApplication(), item.id)
    }

    fun cancel(item: DownloadItem) { DownloadService.cancelNow(item.id) }
    fun remove(item: DownloadItem) { DownloadStore.remove(item.id) }
    fun clearFailed() { DownloadStore.clearFailed() }

    /** Re-check the current link once a signed-in session is saved. */
    fun onSignedIn() {
        _toast.value = "Signed in"
        // A blank field means there is nothing to re-check.
        if (url.value.isNotBlank()) lookUp()
    }

    fun signOut(site: Site) {
        SiteLogin.signOut(getApplication(), site)
        _toast.value = "Signed out of ${site.label}"
    }

    /** Update the engine, then refresh the remote config and report the result. */
    fun updateEngine() {
        viewModelScope.launch {
            _toast.value = "Checking for updates…"
            // The engine update runs first, then the config fetch. Stamping remoteFetchedAt makes
            // refreshRemote skip its fetch for the next 10 minutes.
            val engineUpdated = Engine.update(getApplication())
            val policy = Remote.fetch()
            remoteFetchedAt = System.currentTimeMillis()
            policy?.let { _remote.value = it }
            // An app update message wins over the engine result; a null policy with no engine
            // update reports failure.
            _toast.value = when {
                policy?.update != null -> "A new version of GarneVel is available."
                engineUpdated -> "You're up to date. Downloads are tuned for the latest site changes."
                else -> "Couldn't check right now. Try again in a moment."
            }
        }
    }

    /**
     * Resetting to null lets the same message appear again, since a StateFlow ignores a value
     * equal to its current one.
     */
    fun toastShown() { _toast.value = null }

    companion object {
        /**
         * A match stops at whitespace, angle brackets and quotes.
         */
        private val URL_RE = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)

        /** Pull the first http(s) link out of arbitrary pasted/shared text
         *  (handles "Check this out: https://…  sent from my phone"); a bare
         *  "host/path" without a scheme gets https:// prefixed. */
        fun extractUrl(text: String): String? {
            URL_RE.find(text)?.let { return it.value.trimEnd('.', ',', ')', '!', '?') }
            val bare = text.trim()
            if (bare.isNotEmpty() && !bare.contains(' ') && '.' in bare && '/' in bare)
                return "https://$bare"
            return null
        }
    }
}
