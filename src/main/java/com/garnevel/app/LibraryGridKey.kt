/*
 * Turns an item key function into an index-based one returning the key of items[index].
 */
package com.garnevel.app

class LibraryGridKey(
    val key: (Any) -> Any,
    val items: List<DownloadItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
