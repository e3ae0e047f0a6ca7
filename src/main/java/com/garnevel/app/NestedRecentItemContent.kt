/*
 * Draws the list entry at an index as a RecentTile and needs no view model or action.
 */
package com.garnevel.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class NestedRecentItemContent(private val items: List<Any?>) : @Composable (LazyItemScope, Int) -> Unit {
            @Composable
            override fun invoke(scope: LazyItemScope, index: Int) {
                // The cast throws if the item at this index is not a DownloadItem.
                val d = items[index] as DownloadItem
                RecentTile(d)
            }
        }
