/*
 * The parts of the remote config: a released app version with its per-ABI files and patches, and
 * one ad placement.
 */
package com.garnevel.app

/** A released version; [apk] holds the file per ABI, [apkUrl] the file for any device. */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String?,
    val apk: Map<String, ApkFile>,
    val patches: List<ApkPatch>,
)

data class ApkFile(val url: String, val sha256: String, val size: Long)

/** A bsdiff patch for [abi] that turns the APK whose sha256 is [from] into the one whose sha256 is [to]. */
data class ApkPatch(val abi: String, val from: String, val to: String, val url: String, val size: Long)

/** One ad placement: an image with a click link, html markup, or a page [url], [height] dp tall. */
data class AdSlot(
    val type: String,
    val imageUrl: String?,
    val clickUrl: String?,
    val html: String?,
    val url: String?,
    val height: Int,
    val label: String,
)
