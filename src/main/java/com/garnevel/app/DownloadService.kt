package com.garnevel.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Foreground service that runs the download -> save pipeline for each queued
 * item. Callers start it with an intent carrying a DownloadStore item id; the
 * service processes items with bounded parallelism (Semaphore), reports
 * aggregate progress in one ongoing notification, and posts a separate
 * notification for each finished or failed item.
 */
class DownloadService : Service() {

    /**
     * SupervisorJob keeps one failing download coroutine from cancelling the scope and its sibling
     * downloads. Work runs on the IO dispatcher because the extractor, the server transfer and the
     * saving step all block their thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // At most two downloads run at once.
    private val slots = Semaphore(2)
    /**
     * Holds ids that were accepted but have not finished yet, including ids still waiting for a
     * slot. It is a concurrent set because onStartCommand adds to it on the main thread while run
     * removes from IO threads. When add returns false, a repeated start for a queued id is
     * dropped.
     */
    private val running: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Holds the wall-clock milliseconds of the last progress post, which notifyProgress reads to
     * throttle updates.
     */
    private var lastNotify = 0L
    /**
     * The id of the last start command, set once its item is in running. stopIfIdle passes it to
     * stopSelf, which keeps the service for a start that came in after it.
     */
    @Volatile private var lastStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    /** startForeground must run before any background work, including cancels. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs for every start command, cancel intents included, because a service launched
        // with startForegroundService must enter the foreground promptly. The data-sync type is
        // passed only on API 29 and newer, and 0 otherwise.
        ServiceCompat.startForeground(
            this, ONGOING_ID, progressNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            },
        )
        val id = intent?.getStringExtra(EXTRA_ID)
        when (intent?.action) {
            // A second START for an id already in running is ignored, so one item never gets two
            // pipelines at once.
            ACTION_START -> if (id != null && running.add(id)) {
                scope.launch { run(id) }
            }
            // This only marks the item and kills its process. The coroutine for that id winds down
            // by itself and then removes the id from running.
            ACTION_CANCEL -> if (id != null) cancel(id)
        }
        lastStartId = startId
        // For a cancel intent while nothing is running, this leaves the foreground and stops the
        // service right after entering it.
        stopIfIdle()
        // If the process is killed, the system does not recreate the service, and the in-memory
        // running set goes with it.
        return START_NOT_STICKY
    }

    private suspend fun run(id: String) {
        try {
            // This suspends until one of the two permits is free. The item is read from the store
            // only after the permit is held, because its status may have changed during the wait.
            slots.withPermit {
                val item = DownloadStore.get(id)
                // Skip if it was canceled while waiting for a slot.
                if (item != null && item.status != DownloadStatus.CANCELED) {
                    download(item)
                }
            }
        } finally {
            // The finally runs on success, failure and coroutine cancellation alike. The id is
            // always released, and the service can stop when this was the last one.
            running.remove(id)
            stopIfIdle()
        }
    }

    private fun download(item: DownloadItem) {
        // Private scratch dir per item.
        val workDir = File(cacheDir, "dl/${item.id}")
        // Leftovers from an earlier attempt with the same id are cleared so that the largest-file
        // pick in obtainFile sees only this run's output.
        workDir.deleteRecursively()
        workDir.mkdirs()
        DownloadStore.edit(item.id) {
            // A progress of -1 means unknown. progressNotification turns any negative value into
            // an indeterminate bar.
            it.copy(status = DownloadStatus.RUNNING, progress = -1f, error = null)
        }
        // The post is forced so that the RUNNING state shows even if another post happened less
        // than 700 ms ago.
        notifyProgress(force = true)
        try {
            val source = obtainFile(item, workDir) ?: return // canceled

            DownloadStore.edit(item.id) {
                it.copy(status = DownloadStatus.SAVING, progress = 100f)
            }
            // The size is taken from the local file before it goes to MediaSaver and is stored
            // with the result.
            val size = source.length()
            val saved = MediaSaver.save(this, source)
            DownloadStore.edit(item.id) {
                it.copy(
                    status = DownloadStatus.DONE,
                    savedUri = saved.uri,
                    mime = saved.mime,
                    sizeBytes = size,
                )
            }
            notifyDone(item, saved)
        } catch (_: YoutubeDL.CanceledException) {
            // Killing the process by id makes execute throw CanceledException. The item stays
            // CANCELED and no notification is posted.
            DownloadStore.edit(item.id) { it.copy(status = DownloadStatus.CANCELED) }
        } catch (t: Throwable) {
            // Canceled while the process was dying -> leave it as CANCELED.
            if (DownloadStore.get(item.id)?.status != DownloadStatus.CANCELED) {
                // The same friendly message is stored on the item and shown in the failure
                // notification.
                val msg = Engine.friendlyError(t.message)
                DownloadStore.edit(item.id) {
                    it.copy(status = DownloadStatus.FAILED, error = msg)
                }
                notifyFailed(item, msg)
            }
        } finally {
            // This also runs on the early return after a cancel.
            workDir.deleteRecursively()
        }
    }

    private fun isCanceled(itemId: String): Boolean =
        DownloadStore.get(itemId)?.status == DownloadStatus.CANCELED

    /**
     * Uses the server directly when the item names one. Otherwise runs the
     * phone extractor and, when that fails for a link the server knows, falls
     * back to the server after discarding any partial local output.
     */
    private fun obtainFile(item: DownloadItem, workDir: File): File? {
        val slug = item.serverSlug
        // A present serverSlug goes straight to the server and skips the phone extractor entirely.
        if (slug != null) return viaServer(item, slug, workDir)

        return try {
            val req = Engine.buildDownloadRequest(
                this, item.url, item.option, workDir.absolutePath,
            )
            // execute blocks until the extractor process exits. item.id is the process id that
            // cancelNow and onDestroy pass to destroyProcessById. Each callback stores progress
            // and eta, then asks for a throttled repost.
            val response = YoutubeDL.execute(req, item.id) { progress, eta, _ ->
                DownloadStore.edit(item.id) { it.copy(progress = progress.toFloat(), etaSec = eta) }
                notifyProgress(force = false)
            }
            // A cancel that lands as the process exits might not throw, so the status is checked
            // again here.
            if (isCanceled(item.id)) return null
            // .part and .ytdl files are skipped and the largest remaining file wins; for example,
            // a 40 MB video beats a 200 KB image. If nothing is left, the response's err text, or
            // "no output", becomes the error.
            workDir.listFiles().orEmpty()
                .filter { it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(".ytdl") }
                .maxByOrNull { it.length() }
                ?: throw IllegalStateException(response.err ?: "no output")
        } catch (c: YoutubeDL.CanceledException) {
            // The exception is rethrown so that download records CANCELED rather than treating it
            // as a failure eligible for the server fallback.
            throw c
        } catch (t: Throwable) {
            if (isCanceled(item.id)) return null
            // For a link the server does not know, the phone's error propagates unchanged.
            val fallbackSlug = ServerFallback.slugFor(item.url) ?: throw t
            // Without internet the server can't help either; keep the phone's error.
            if (Engine.friendlyError(t.message).startsWith("No internet")) throw t
            // Drop any partial local output before handing over.
            workDir.listFiles()?.forEach { it.deleteRecursively() }
            // If the server attempt also throws, its error is dropped and the original phone error
            // t propagates instead.
            runCatching { viaServer(item, fallbackSlug, workDir) }.getOrElse { throw t }
        }
    }

    /** Server path; returns null when interrupted by a cancel. */
    @Throws(ServerFallback.ServerError::class, IOException::class)
    private fun viaServer(item: DownloadItem, slug: String, workDir: File): File? {
        // Stored progress is reset to unknown and eta to -1 until onProgress reports a percentage.
        DownloadStore.edit(item.id) { it.copy(progress = -1f, etaSec = -1L) }
        return try {
            ServerFallback.download(
                url = item.url,
                slug = slug,
                formatId = item.option.id,
                dir = workDir,
                onProgress = { pct ->
                    DownloadStore.edit(item.id) { it.copy(progress = pct.toFloat()) }
                    notifyProgress(force = false)
                },
                isCanceled = { isCanceled(item.id) },
            )
        } catch (_: InterruptedException) {
            null // interrupted by a cancel
        }
    }

    /**
     * The instance path shares its logic with the companion's cancelNow, which other callers use.
     */
    private fun cancel(id: String) = cancelNow(id)

    /**
     * This is called after each start command and each finished run. While other ids remain, it
     * forces a repost so the notification reflects the current items.
     */
    private fun stopIfIdle() {
        // Read before the check: the system ignores stopSelf for an id older than its last start,
        // so a start that comes in after this line keeps the service, and one before it has its
        // item in running.
        val startId = lastStartId
        if (running.isEmpty()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        } else {
            notifyProgress(force = true)
        }
    }

    override fun onDestroy() {
        // Processes still tied to running ids are killed first, because cancelling the scope does
        // not stop a blocking execute call.
        running.forEach { YoutubeDL.destroyProcessById(it) }
        scope.cancel()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Notifications
    // ------------------------------------------------------------------

    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE,
    )

    /** Aggregate view: the active item's title, plus a count when several run. */
    private fun progressNotification(): Notification {
        // The items shown come from the store's active flag, not from the running set.
        val active = DownloadStore.items.value.filter { it.active }
        // The first RUNNING item is preferred, and otherwise the first active one. For example,
        // with A saving and B running, B's title is shown.
        val current = active.firstOrNull { it.status == DownloadStatus.RUNNING } ?: active.firstOrNull()
        // Negative progress becomes null, and a value of 42.7 shows as 42.
        val pct = current?.progress?.takeIf { it >= 0f }?.toInt()
        val builder = NotificationCompat.Builder(this, GarneVelApp.CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_stat_loop)
            .setContentTitle(current?.title ?: "Preparing download…")
            .setContentText(
                when {
                    // With several active items the count text takes priority over the saving or
                    // percentage text.
                    active.size > 1 -> "${active.size} downloads in progress"
                    current?.status == DownloadStatus.SAVING -> "Saving to your phone…"
                    pct != null -> "$pct%"
                    else -> "Starting…"
                },
            )
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openAppIntent())
            .setProgress(100, pct ?: 0, pct == null)
        if (current != null) {
            // The Cancel action targets only the current item. Using the id's hash as request code
            // keeps different items' PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes the
            // extras.
            builder.addAction(
                0, "Cancel",
                PendingIntent.getService(
                    this, current.id.hashCode(),
                    Intent(this, DownloadService::class.java)
                        .setAction(ACTION_CANCEL)
                        .putExtra(EXTRA_ID, current.id),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        return builder.build()
    }

    /** Throttled to one update per 700 ms unless forced. */
    private fun notifyProgress(force: Boolean) {
        val now = System.currentTimeMillis()
        // For example, with the last post at 10,000 ms, a callback at 10,500 is skipped while one
        // at 10,700 posts.
        if (!force && now - lastNotify < 700) return
        lastNotify = now
        // Nothing is posted when running is empty, so a late update cannot bring back a
        // notification that stopIfIdle removed.
        if (running.isNotEmpty()) manager().notify(ONGOING_ID, progressNotification())
    }

    private fun notifyDone(item: DownloadItem, saved: MediaSaver.Saved) {
        // Tapping opens the saved uri with its mime type in a viewer, with read permission on the
        // uri granted.
        val open = PendingIntent.getActivity(
            this, item.id.hashCode(),
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(saved.uri, saved.mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The notification id is the item id's hash, which notifyFailed also uses, so a later
        // result for the same item replaces the earlier one.
        manager().notify(
            item.id.hashCode(),
            NotificationCompat.Builder(this, GarneVelApp.CHANNEL_DONE)
                .setSmallIcon(R.drawable.ic_stat_loop)
                .setContentTitle("Saved: ${item.title}")
                .setContentText(
                    if (item.option.audio) "In Music › GarneVel"
                    else "In Gallery › Movies › GarneVel",
                )
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun notifyFailed(item: DownloadItem, msg: String) {
        manager().notify(
            item.id.hashCode(),
            NotificationCompat.Builder(this, GarneVelApp.CHANNEL_DONE)
                .setSmallIcon(R.drawable.ic_stat_loop)
                .setContentTitle("Couldn't download: ${item.title}")
                .setContentText(msg)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(openAppIntent())
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun manager() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val ACTION_START = "com.garnevel.app.START"
        const val ACTION_CANCEL = "com.garnevel.app.CANCEL"
        const val EXTRA_ID = "id"
        /**
         * The same id is used for startForeground and for every progress repost, so they all
         * update one notification.
         */
        private const val ONGOING_ID = 1001

        /** Starts the foreground service for the given item. */
        fun start(context: Context, id: String) {
            // startForegroundService obliges the service to call startForeground soon, which
            // onStartCommand does first thing.
            ContextCompat.startForegroundService(
                context,
                Intent(context, DownloadService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_ID, id),
            )
        }

        /** Marks an active item canceled and kills its download process. */
        fun cancelNow(id: String) {
            DownloadStore.edit(id) {
                // Only active items are changed, so a DONE or FAILED item is never turned into
                // CANCELED. The server path notices the status through its isCanceled check.
                if (it.active) it.copy(status = DownloadStatus.CANCELED) else it
            }
            YoutubeDL.destroyProcessById(id)
        }
    }
}
