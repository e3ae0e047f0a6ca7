/*
 * Looks up the download at index and shows it through ActiveRow with a cancel bound to it.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Grid cell for one active download; the cancel action is remembered per item. */
@Composable
fun LazyGridItemScope.LibraryGridItem(items: List<DownloadItem>, index: Int, onCancel: (DownloadItem) -> Unit) {
    val item = items[index]
    // Keyed on both onCancel and item, so the lambda is rebuilt only when either changes.
    val cancel = remember(onCancel, item) { { onCancel(item) } }
    ActiveRow(item, cancel)
}
