/*
 * Maps a list index to its download's content type, which may be null.
 */
package com.garnevel.app

private class ItemContentTypeWrapper(
    private val contentType: (DownloadItem) -> Any?,
    private val items: List<DownloadItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
