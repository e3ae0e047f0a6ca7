/*
 * Draws the list entry at an index as an ActiveRow and hands it a cancel action bound to that
 * DownloadItem.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class HomeScreenActiveItemContent(private val items: List<Any?>, private val vm: MainViewModel) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, index: Int) {
            val d = items[index] as DownloadItem
            // The action is keyed on vm and d, so it is rebuilt only when either of them changes.
            val onCancel = remember(vm, d) { CancelDownloadAction(vm, d) }
            ActiveRow(d, onCancel)
        }
    }
