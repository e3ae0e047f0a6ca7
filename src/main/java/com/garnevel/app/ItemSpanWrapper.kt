/*
 * Turns a per-download span function into an index-based one for a lazy grid, reading the download
 * at each index from the held list.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanWrapper(
    private val span: (LazyGridItemSpanScope, DownloadItem) -> GridItemSpan,
    private val items: List<DownloadItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, items[i])
}
