/*
 * Reads the bytes returned by httpGet on the IO dispatcher, parses them as JSON and builds a
 * RemoteConfig with an optional release, a force-update flag, an announcement and ad slots. Any
 * exception from the request or the parsing is caught by runCatching and yields null instead of a
 * partial config.
 */
package com.garnevel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Remote {

    /** Fetch the web-controlled config. null on any failure (never throws). */
    suspend fun fetch(): RemoteConfig? = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(httpGet(System.getProperty("garnevel.updates_url") ?: "https://updates.example/api/app/android?v=${BuildConfig.VERSION_CODE}").decodeToString())

            val apk = json.optJSONObject("apk")?.let { a ->
                a.keys().asSequence().mapNotNull { abi ->
                    val o = a.optJSONObject(abi) ?: return@mapNotNull null
                    // Entries under apk that are not objects are skipped. A missing url or sha256
                    // fails the whole fetch, while a missing size reads as 0.
                    abi to ApkFile(o.getString("url"), o.getString("sha256"), o.optLong("size"))
                }.toMap()
            } ?: emptyMap()
            // A patch entry that is not an object, or that lacks any of its four strings, throws
            // here and makes fetch return null.
            val patches = json.optJSONArray("patches")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    ApkPatch(o.getString("abi"), o.getString("from"), o.getString("to"),
                             o.getString("url"), o.optLong("size"))
                }
            } ?: emptyList()
            val update = AppRelease(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                notes = json.optString("notes").ifBlank { null },
                apk = apk,
                patches = patches,
            )

            // Ad placements, read only when ads are enabled.
            val ads = mutableMapOf<String, AdSlot>()
            // Placements are read only when ads.enabled is true; otherwise ads stays empty.
            // Missing fields get defaults: image type, height 100 and label Sponsored. Blank
            // strings become null.
            json.optJSONObject("ads")?.takeIf { it.optBoolean("enabled") }
                ?.optJSONObject("placements")?.let { p ->
                    p.keys().asSequence().forEach { key ->
                        val s = p.optJSONObject(key) ?: return@forEach
                        ads[key] = AdSlot(
                            type = s.optString("type", "image"),
                            imageUrl = s.optString("imageUrl").ifBlank { null },
                            clickUrl = s.optString("clickUrl").ifBlank { null },
                            html = s.optString("html").ifBlank { null },
                            url = s.optString("url").ifBlank { null },
                            height = s.optInt("height", 100),
                            label = s.optString("label", "Sponsored"),
                        )
                    }
                }

            // The release is kept only when versionCode exceeds this build's VERSION_CODE, 7, so 8
            // yields an update and 7 yields null; forceUpdate follows the same rule with minVersionCode, where an absent
            // value counts as 0.
            RemoteConfig(
                update = update.takeIf { it.versionCode > BuildConfig.VERSION_CODE },
                forceUpdate = json.optInt("minVersionCode", 0) > BuildConfig.VERSION_CODE,
                announcement = json.optString("announcement").ifBlank { null },
                ads = ads,
            )
        }.getOrNull()
    }
}
