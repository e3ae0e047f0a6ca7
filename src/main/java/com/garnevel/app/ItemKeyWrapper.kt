/*
 * Maps a list index to its download, then to a possibly null key.
 */
package com.garnevel.app

private class ItemKeyWrapper(
    private val key: (DownloadItem) -> Any?,
    private val items: List<DownloadItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
