/*
 * Index-based adapter returning the content type function's result for items[p1].
 */
package com.garnevel.app

class LibraryGridContentType(
    val contentType: (@JvmSuppressWildcards Any?) -> Any?,
    val items: List<DownloadItem>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
