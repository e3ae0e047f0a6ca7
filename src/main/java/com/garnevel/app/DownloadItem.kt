/*
 * Holds one download's request, progress and result as an immutable record, with derived flags for
 * whether it is still in flight or finished with a file.
 */
package com.garnevel.app

import android.net.Uri
import java.util.UUID

data class DownloadItem(
    val id: String = UUID.randomUUID().toString(),
    val url: String,
    val title: String,
    val thumbnail: String?,
    val option: QualityOption,
    val serverSlug: String? = null,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val progress: Float = 0f,
    val etaSec: Long = -1L,
    val error: String? = null,
    val savedUri: Uri? = null,
    val mime: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val uploader: String? = null,
    val durationSec: Int = 0,
    val sizeBytes: Long = 0,
) {
    /**
     * QUEUED, RUNNING and SAVING all count as active; any other status does not.
     */
    val active: Boolean get() = status == DownloadStatus.QUEUED || status == DownloadStatus.RUNNING || status == DownloadStatus.SAVING
    /**
     * A DONE status alone is not enough: a null savedUri keeps this false.
     */
    val done: Boolean get() = status == DownloadStatus.DONE && savedUri != null
}
