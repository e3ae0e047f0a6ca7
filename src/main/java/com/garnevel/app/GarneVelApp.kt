/*
 * On process start, initializes DownloadStore, registers two notification channels, then runs
 * Engine.start on a background thread.
 */
package com.garnevel.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import kotlin.concurrent.thread

class GarneVelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs synchronously before the engine thread is started, so this call has returned before
        // Engine.start begins.
        DownloadStore.init(this)
        val nm = getSystemService(NotificationManager::class.java)
        // Progress gets low importance and finished downloads default importance; registering a
        // channel ID that already exists does not throw.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_PROGRESS, "Download progress", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_DONE, "Finished downloads", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Start the engine off the main thread.
        thread(name = "engine-init") { Engine.start(this) }
    }

    companion object {
        const val CHANNEL_PROGRESS = "progress"
        const val CHANNEL_DONE = "done"
    }
}
