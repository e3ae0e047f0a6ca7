/*
 * Turns an item key function into an index-based one returning the key of items[p1].
 */
package com.garnevel.app

class LibraryGridKey(
    val key: (@JvmSuppressWildcards Any) -> Any,
    val items: List<DownloadItem>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
