/*
 * Renders the failed-download row at a grid index, binding retry and remove to that download.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class FailedItemContent(
    private val items: List<DownloadItem>,
    private val onRetry: (DownloadItem) -> Unit,
    private val onRemove: (DownloadItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val f = items[i]
        // Both lambdas capture f, so each acts on this row's download.
        FailedRow(f, { onRetry(f) }, { onRemove(f) })
    }
}
