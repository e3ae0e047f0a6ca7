/*
 * Maps a list index to its download's content type; indexes outside the list throw.
 */
package com.garnevel.app

private class ItemContentType(
    private val contentType: (DownloadItem) -> Any,
    private val items: List<DownloadItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
