/*
 * Adapts a per-download grid span function to the index-based form a lazy grid calls, looking each
 * index up in the given list.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpan(
    private val span: (LazyGridItemSpanScope, DownloadItem) -> GridItemSpan,
    private val items: List<DownloadItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside the list throws instead of producing a span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, items[i])
}
