/*
 * Renders the saved-download tile at a grid index and binds its actions to that download and the
 * given context.
 */
package com.garnevel.app

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SavedItemContent(
    private val items: List<DownloadItem>,
    private val ctx: Context,
    private val onDownloadAgain: (DownloadItem) -> Unit,
    private val onRemove: (DownloadItem) -> Unit,
    private val confirmDelete: MutableState<DownloadItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // Open and share do nothing while savedUri is null, and both pass along the stored mime;
        // delete removes nothing here, it only stores the download in confirmDelete.
        SavedTile(
            item = item,
            onPlay = { item.savedUri?.let { u -> openMedia(ctx, u, item.mime) } },
            onShare = { item.savedUri?.let { u -> shareMedia(ctx, u, item.mime) } },
            onOpenOriginal = { openUrl(ctx, item.url) },
            onDownloadAgain = { onDownloadAgain(item) },
            onRemove = { onRemove(item) },
            onDelete = { confirmDelete.value = item },
        )
    }
}
