/*
 * Index-based adapter returning the content type function's result for items[index].
 */
package com.garnevel.app

class LibraryGridContentType(
    val contentType: (Any?) -> Any?,
    val items: List<DownloadItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
