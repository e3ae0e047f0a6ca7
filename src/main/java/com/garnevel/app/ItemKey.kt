/*
 * Adapts a per-download key function to index lookup into the given list.
 */
package com.garnevel.app

private class ItemKey(
    private val key: (DownloadItem) -> Any,
    private val items: List<DownloadItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
