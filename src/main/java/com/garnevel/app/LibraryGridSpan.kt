/*
 * Turns an item-based span function into an index-based one by looking up items[index] and passing
 * it along with the span scope.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class LibraryGridSpan(
    val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    val items: List<DownloadItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
