package com.garnevel.app

/** Parsed view of /api/app/android. */
data class RemoteConfig(
    val update: AppRelease?,
    val forceUpdate: Boolean,
    val announcement: String?,
    val ads: Map<String, AdSlot>,
)
