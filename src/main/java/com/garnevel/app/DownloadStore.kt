/*
 * Keeps the download records in memory as a newest-first list and mirrors them to a JSON file in
 * app storage. init must run first: it sets the file and thumbnail directory and loads saved
 * records, and before that persist does nothing and thumbFile returns null. Each mutation updates
 * the flow first, then persist queues a write of the newest list on one background thread, so writes
 * run one at a time in the order they were queued. Thumbnails are JPEG files named by item id,
 * deleted together with their records.
 */
package com.garnevel.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide registry of download jobs. Backed by a StateFlow so the UI updates reactively, and
 * persisted to a JSON file (written to a temp file, then renamed) so records survive app restarts.
 */
object DownloadStore {
    /**
     * Newest items come first because add prepends.
     */
    private val _items = MutableStateFlow<List<DownloadItem>>(emptyList())
    val items: StateFlow<List<DownloadItem>> = _items

    private lateinit var file: File
    private lateinit var thumbDir: File
    /**
     * One worker thread runs JSON writes, thumbnail writes and pruning one after another, never at
     * the same time.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun init(context: Context) {
        file = File(context.filesDir, "downloads.json")
        thumbDir = File(context.filesDir, "thumbs").apply { mkdirs() }
        // An unreadable or malformed file yields an empty list instead of a crash at startup;
        // single bad records are dropped inside load instead.
        _items.value = runCatching { load(file) }
            .onFailure { Log.w("DownloadStore", "load", it) }.getOrElse { emptyList() }
    }

    fun add(item: DownloadItem) {
        _items.update { listOf(item) + it }
        persist()
    }

    /**
     * Linear scan of the current snapshot; null when no item has this id.
     */
    fun get(id: String): DownloadItem? = _items.value.firstOrNull { it.id == id }

    /** Atomically transform one item (e.g. update status/progress). Persists if it changed. */
    fun edit(id: String, change: (DownloadItem) -> DownloadItem) {
        var changed = false
        _items.update { list ->
            list.map { d ->
                if (d.id != id) return@map d
                val n = change(d)
                // Only status, savedUri and sizeBytes changes trigger a write, so progress-only
                // edits reach the UI without touching disk.
                if (n.status != d.status || n.savedUri != d.savedUri || n.sizeBytes != d.sizeBytes) {
                    changed = true
                }
                n
            }
        }
        if (changed) persist()
    }

    fun remove(id: String) {
        _items.update { it.filterNot { d -> d.id == id } }
        // Runs even when no item matched; deleting a missing file just returns false.
        thumbFile(id)?.delete()
        persist()
    }

    fun clearFailed() {
        val failed = _items.value.filter {
            it.status == DownloadStatus.FAILED || it.status == DownloadStatus.CANCELED
        }
        if (failed.isEmpty()) return
        // Removes by element equality against the snapshot filtered above.
        _items.update { it - failed.toSet() }
        failed.forEach { thumbFile(it.id)?.delete() }
        persist()
    }

    /**
     * Null until init has set the directory, so callers must handle that case.
     */
    fun thumbFile(id: String): File? = if (::thumbDir.isInitialized) File(thumbDir, "$id.jpg") else null

    /** Write the thumbnail as a JPEG on the IO thread; failures are ignored. */
    fun saveThumb(id: String, bmp: Bitmap) {
        io.execute {
            runCatching {
                val f = thumbFile(id) ?: return@execute
                // Quality 82 on the 0–100 JPEG scale.
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            }
        }
    }

    /** Remove finished downloads whose saved file no longer exists. Best-effort, async. */
    fun pruneMissing(context: Context) {
        io.execute {
            // Only items whose done is true are checked, since only they are expected to have a
            // saved file.
            val gone = _items.value.filter { it.done }.filter { d ->
                runCatching {
                    context.contentResolver.openFileDescriptor(d.savedUri!!, "r")?.close()
                    false
                }.getOrElse { it is FileNotFoundException }
            }
            // remove runs here on the IO thread and queues its own persist behind this task.
            gone.forEach { remove(it.id) }
        }
    }

    // ---- persistence ----

    private fun persist() {
        if (!::file.isInitialized) return
        io.execute { runCatching {
            // Read when the write runs, so the last queued write saves the newest list even when
            // two threads queue their writes out of order.
            val list = _items.value
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(JSONArray(list.map { it.toJson() }).toString())
            tmp.renameTo(file)
        }.onFailure { Log.w("DownloadStore", "save", it) } }
    }

    /**
     * Keys here must match the ones load reads; the option object holds the QualityOption fields.
     */
    private fun DownloadItem.toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("url", url); put("title", title); put("thumbnail", thumbnail)
        put("serverSlug", serverSlug); put("status", status.name); put("error", error)
        put("savedUri", savedUri?.toString()); put("mime", mime); put("createdAt", createdAt)
        put("uploader", uploader); put("durationSec", durationSec); put("sizeBytes", sizeBytes)
        put("option", JSONObject().apply {
            put("id", option.id); put("label", option.label); put("tag", option.tag)
            put("audio", option.audio); put("height", option.height)
        })
    }

    private fun load(f: File): List<DownloadItem> {
        if (!f.exists()) return emptyList()
        val arr = JSONArray(f.readText())
        // Each record is parsed on its own, so one that fails (missing required key, unknown
        // status) is skipped rather than failing the whole file.
        return (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                val opt = o.getJSONObject("option")
                val savedStatus = DownloadStatus.valueOf(o.getString("status"))
                var err = o.str("error")
                // A download still in flight when the record was saved can't resume after a
                // restart, so mark it failed.
                val status = if (savedStatus in setOf(DownloadStatus.QUEUED, DownloadStatus.RUNNING, DownloadStatus.SAVING)) {
                    err = "Stopped before it finished. Tap retry."
                    DownloadStatus.FAILED
                } else savedStatus
                DownloadItem(
                    id = o.getString("id"), url = o.getString("url"), title = o.getString("title"),
                    thumbnail = o.str("thumbnail"),
                    option = QualityOption(
                        opt.getString("id"), opt.getString("label"), opt.str("tag"),
                        opt.optBoolean("audio"),
                        if (opt.has("height") && !opt.isNull("height")) opt.getInt("height") else null
                    ),
                    serverSlug = o.str("serverSlug"), status = status,
                    error = err, savedUri = o.str("savedUri")?.let { Uri.parse(it) }, mime = o.str("mime"),
                    createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                    uploader = o.str("uploader"), durationSec = o.optInt("durationSec"),
                    sizeBytes = o.optLong("sizeBytes")
                )
            }.getOrNull()
        }
    }

    /**
     * Absent keys, JSON null and blank strings all map to null; for example, a saved "" for
     * savedUri gives no Uri.
     */
    private fun JSONObject.str(k: String): String? =
        if (has(k) && !isNull(k)) optString(k).takeIf { it.isNotBlank() } else null
}
