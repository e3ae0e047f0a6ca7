/*
 * What a lookup found for one link: its page, title, thumbnail, uploader, duration and the
 * qualities on offer. serverSlug is set when the media-tools server found it, and the download
 * then goes through that server.
 */
package com.garnevel.app

data class MediaInfo(
    val url: String,
    val title: String,
    val thumbnail: String?,
    val uploader: String?,
    val durationSec: Int,
    val options: List<QualityOption>,
    val serverSlug: String? = null,
)
