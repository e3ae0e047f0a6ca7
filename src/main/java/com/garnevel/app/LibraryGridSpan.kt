/*
 * Turns an item-based span function into an index-based one by looking up items[p2] and passing it
 * along with the span scope.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class LibraryGridSpan(
    val span: (LazyGridItemSpanScope, @JvmSuppressWildcards Any?) -> GridItemSpan,
    val items: List<DownloadItem>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span.invoke(p1, items[p2])
    }
}
