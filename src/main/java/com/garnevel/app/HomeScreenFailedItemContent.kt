/*
 * Draws the list entry at an index as a FailedRow and hands it retry and remove actions bound to
 * that DownloadItem.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class HomeScreenFailedItemContent(private val items: List<Any?>, private val vm: MainViewModel) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, index: Int) {
            // The cast throws if the item at this index is not a DownloadItem.
            val d = items[index] as DownloadItem
            // Both actions are keyed on vm and d, so they are rebuilt only when either of them
            // changes.
            val onRetry = remember(vm, d) { RetryDownloadAction(vm, d) }
            val onRemove = remember(vm, d) { RemoveDownloadAction(vm, d) }
            FailedRow(d, onRetry, onRemove)
        }
    }
