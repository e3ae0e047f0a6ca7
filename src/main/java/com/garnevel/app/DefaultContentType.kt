/*
 * Content-type selector that ignores every download and always returns null.
 */
package com.garnevel.app

val DefaultContentType: (DownloadItem) -> Any? = { _ -> null }
