/*
 * Key selector that ignores the download and always returns null.
 */
package com.garnevel.app

val DefaultKey: (DownloadItem) -> Any? = { _ -> null }
