/*
 * Lifecycle states of one download, persisted by name in JSON.
 */
package com.garnevel.app

enum class DownloadStatus { QUEUED, RUNNING, SAVING, DONE, FAILED, CANCELED }
