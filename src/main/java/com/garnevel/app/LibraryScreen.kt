/*
 * Shows the download library as one two-column lazy grid, built from a single list of download
 * items that is split three ways: finished, active, and failed or canceled. Finished items feed
 * the stats row, the filter pills and the mosaic of saved tiles. Active and failed items get
 * full-width rows above the mosaic. Every action is passed back to the caller through callbacks,
 * except play, share and open-original, which act directly through the context. Deleting from the
 * phone goes through a confirmation dialog held in local state, while removing from the Library
 * happens at once.
 */
package com.garnevel.app

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Library screen: stats, active and failed downloads, filters and a
 * mosaic of saved items.
 */
@Composable
fun LibraryScreen(
    downloads: List<DownloadItem>,
    adSlot: AdSlot?,
    contentPadding: PaddingValues,
    onCancel: (DownloadItem) -> Unit,
    onRetry: (DownloadItem) -> Unit,
    onRemove: (DownloadItem) -> Unit,
    onDelete: (DownloadItem) -> Unit,
    onDownloadAgain: (DownloadItem) -> Unit,
    onClearFailed: () -> Unit,
    onGoDownload: () -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the chosen filter across configuration changes because enum values
    // can be stored in a Bundle; the pending delete below uses plain remember, so an open dialog
    // is dropped on rotation.
    var filter by rememberSaveable { mutableStateOf(Filter.ALL) }
    var confirmDelete by remember { mutableStateOf<DownloadItem?>(null) }
    val done = downloads.filter { it.done }
    val active = downloads.filter { it.active }
    // Failed and canceled downloads share the same section; FailedRow later tells them apart by
    // status when it picks the text and colour.
    val failed = downloads.filter { it.status == DownloadStatus.FAILED || it.status == DownloadStatus.CANCELED }
    // Only the mosaic is filtered: the stats and the pill counts are always computed from the full
    // done list, so they stay the same whichever pill is selected.
    val visible = done.filter {
        when (filter) {
            Filter.ALL -> true
            Filter.VIDEO -> !it.option.audio
            Filter.AUDIO -> it.option.audio
        }
    }
    // The cutoff is now minus WEEK_IN_MILLIS (604,800,000 ms), which is seven days back. It
    // is recomputed on every recomposition, so the count can change without any change to the
    // data.
    val weekAgo = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS
    val thisWeek = done.count { it.createdAt >= weekAgo }
    val totalBytes = done.sumOf { it.sizeBytes }

    // The dialog opens in its own window, so its place ahead of the grid has no effect on layout;
    // confirming calls onDelete first and then clears the pending item, which closes the dialog.
    confirmDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Delete from this phone?") },
            text = { Text("\"${item.title}\" will be removed from your Gallery and this Library.", color = Muted) },
            confirmButton = { TextButton(onClick = { onDelete(item); confirmDelete = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            containerColor = Surface1,
        )
    }

    // With two fixed columns, every entry given GridItemSpan(2) fills a whole row. Only the saved
    // tiles take a single cell each, which is what forms the two-across mosaic.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The lazy grid needs every key to be unique. The fixed string keys are distinct, and item
        // ids are used as keys in three lists, so an id must not be in more than one of active,
        // failed and visible at the same time.
        item(key = "title", span = { GridItemSpan(2) }) {
            Text("My Downloads", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }

        if (done.isNotEmpty()) {
            // The stats row is left out when nothing has finished yet, so a new user sees the
            // empty card and not a row of zeros.
            item(key = "stats", span = { GridItemSpan(2) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatTile("${done.size}", "Saved", Modifier.weight(1f), highlight = true)
                    StatTile("$thisWeek", "This week", Modifier.weight(1f))
                    // Each tile takes weight 1f, so the three share the row width equally whatever
                    // the length of their text.
                    StatTile(formatSize(context, totalBytes), "On phone", Modifier.weight(1f))
                }
            }
        }

        // Active downloads.
        if (active.isNotEmpty()) {
            item(key = "h-active", span = { GridItemSpan(2) }) { SectionHeader("Downloading now", "${active.size}") }
            items(active, key = { it.id }, span = { GridItemSpan(2) }) { item ->
                ActiveRow(d = item, onCancel = { onCancel(item) })
            }
        }

        if (failed.isNotEmpty()) {
            item(key = "h-failed", span = { GridItemSpan(2) }) {
                // The count goes into SectionHeader's badge; the Clear button fills the right-hand
                // slot and clears all failed items in one callback.
                SectionHeader("Didn't finish", "${failed.size}") {
                    TextButton(onClick = onClearFailed) { Text("Clear", color = Muted) }
                }
            }
            items(failed, key = { it.id }, span = { GridItemSpan(2) }) { item ->
                FailedRow(d = item, onRetry = { onRetry(item) }, onRemove = { onRemove(item) })
            }
        }

        // The empty card depends only on finished and active items, so it still appears when the
        // only entries are failed ones, below the Didn't finish section.
        if (done.isEmpty() && active.isEmpty()) {
            item(key = "empty", span = { GridItemSpan(2) }) { EmptyLibrary(onGoDownload = onGoDownload) }
        }

        // Filter row = the mosaic header.
        if (done.isNotEmpty()) {
            item(key = "filters", span = { GridItemSpan(2) }) {
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One pill per enum entry, in declaration order. Each count is taken from
                    // done, not from visible, so for example 5 saved items with 2 audio show 5, 3
                    // and 2.
                    Filter.entries.forEach { f ->
                        val count = when (f) {
                            Filter.ALL -> done.size
                            Filter.VIDEO -> done.count { !it.option.audio }
                            Filter.AUDIO -> done.count { it.option.audio }
                        }
                        FilterPill(label = "${f.label} $count", selected = filter == f, onClick = { filter = f })
                    }
                }
            }

            // Ad slot above the mosaic.
            if (adSlot != null) {
                // The ad slot is only reachable when there are finished items, so it never shows
                // on an empty library.
                item(key = "ad", span = { GridItemSpan(2) }) { AdSlotView(adSlot) }
            }

            // The message appears only when the selected filter matches nothing, for example the
            // audio filter when every saved item is video; the label is lowercased to fit inside
            // the sentence.
            if (visible.isEmpty()) {
                item(key = "none", span = { GridItemSpan(2) }) {
                    Text(
                        "Nothing in ${filter.label.lowercase()} yet.",
                        color = Muted,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                }
            }

            // The tiles have no span, so each takes one of the two columns. Delete only sets
            // confirmDelete, which shows the dialog above; Remove calls the callback straight
            // away.
            items(visible, key = { it.id }) { item ->
                SavedTile(
                    item = item,
                    onPlay = { item.savedUri?.let { u -> openMedia(context, u, item.mime) } },
                    onShare = { item.savedUri?.let { u -> shareMedia(context, u, item.mime) } },
                    onDownloadAgain = { onDownloadAgain(item) },
                    onOpenOriginal = { openUrl(context, item.url) },
                    onRemove = { onRemove(item) },
                    onDelete = { confirmDelete = item },
                )
            }
        }

        // The footer is added on every path, so it shows even when the library is empty.
        item(key = "end", span = { GridItemSpan(2) }) {
            Text(
                "No account, no cloud — saved downloads stay on this phone.",
                color = Muted.copy(alpha = 0.58f),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 20.dp).fillMaxWidth(),
            )
        }
    }
}

/**
 * The highlighted variant swaps the filled surface and border for the brand gradient, and turns
 * the label a lighter white so it stays readable on that background.
 */
@Composable
private fun StatTile(value: String, label: String, modifier: Modifier, highlight: Boolean = false) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .then(
                if (highlight) Modifier.background(BrandGradient)
                else Modifier.background(Surface1).border(1.dp, Line, RoundedCornerShape(18.dp))
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, fontSize = 12.sp, color = if (highlight) Color.White.copy(alpha = 0.85f) else Muted)
    }
}

/**
 * The weighted spacer takes up all remaining width, which pushes the right slot to the end of the
 * row; with the default empty lambda, nothing is drawn there.
 */
@Composable
fun SectionHeader(title: String, badge: String? = null, right: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        if (badge != null) {
            Spacer(Modifier.width(8.dp))
            Badge(badge, backgroundColor = Surface3, textColor = VioletSoft)
        }
        Spacer(Modifier.weight(1f))
        right()
    }
}

/**
 * RoundedCornerShape(50) means 50 percent corners, giving a full pill. Clipping before the
 * background shapes the fill, and clickable sits before padding so the touch area and ripple cover
 * the padded pill.
 */
@Composable
private fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .then(
                if (selected) Modifier.background(Violet)
                else Modifier.background(Surface1).border(1.dp, Line, RoundedCornerShape(50))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else Muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// Long-press a saved video for the full action menu.

/** Play preview · share · download again · open original · remove from Library · delete from phone. */
@Composable
internal fun SavedTile(
    item: DownloadItem,
    onPlay: () -> Unit,
    onShare: () -> Unit,
    onOpenOriginal: () -> Unit,
    onDownloadAgain: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each tile keeps its own menu flag. Because the grid items are keyed by id, the flag stays
    // with the same download when the list reorders.
    var menu by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Surface1)
            .border(1.dp, Line, RoundedCornerShape(18.dp))
            .combinedClickable(
                onClick = onPlay,
                // Long-press opens the same action menu as the button.
                onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); menu = true },
            ),
    ) {
        // An aspect ratio of 1.6 makes the height width divided by 1.6, so a 160dp-wide cell gives
        // a 100dp-tall thumbnail.
        Box(Modifier.fillMaxWidth().aspectRatio(1.6f)) {
            ItemThumb(item, Modifier.fillMaxSize())
            // Format chip (top-left).
            Badge(
                item.option.label,
                Modifier.align(Alignment.TopStart).padding(7.dp),
                backgroundColor = Violet.copy(alpha = 0.92f),
            )
            // When formatDuration returns null, no duration badge is drawn at all.
            formatDuration(item.durationSec)?.let { dur ->
                Badge(dur, Modifier.align(Alignment.BottomEnd).padding(7.dp))
            }
            // The play circle is only an overlay; a tap on it reaches the tile's combinedClickable
            // and plays the item.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .size(38.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color.White, modifier = Modifier.size(24.dp))
            }
        }
        Row(
            Modifier.padding(start = 10.dp, end = 0.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlatformDot(platformOf(item.url), false)
                    Spacer(Modifier.width(5.dp))
                    Text(timeAgo(item.createdAt), fontSize = 11.sp, color = Muted, maxLines = 1)
                }
            }
            // The Box anchors the DropdownMenu to the icon button, so the menu opens next to it
            // and not at the tile's corner.
            Box {
                IconButton(onClick = { menu = true }, modifier = Modifier.size(32.dp)) {
                    Icon(AppIcons.menu, "actions", tint = Muted, modifier = Modifier.size(17.dp))
                }
                // Every entry closes the menu before running its action, so the menu is already
                // dismissed when a dialog or another screen appears.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = Surface2) {
                    MenuRow("Play", Icons.Default.PlayArrow) { menu = false; onPlay() }
                    MenuRow("Share", Icons.Default.Share) { menu = false; onShare() }
                    MenuRow("Download in another quality", AppIcons.download) { menu = false; onDownloadAgain() }
                    MenuRow("Open original post", AppIcons.link) { menu = false; onOpenOriginal() }
                    MenuRow("Remove from Library", Icons.Default.Close) { menu = false; onRemove() }
                    MenuRow("Delete from phone", Icons.Default.Delete, Danger) { menu = false; onDelete() }
                }
            }
        }
    }
}

/**
 * The default white text tint counts as normal, so the icon is shown in muted; any other tint,
 * such as danger for Delete, is applied to both text and icon.
 */
@Composable
private fun MenuRow(label: String, icon: ImageVector, tint: Color = Color.White, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label, color = tint) },
        onClick = onClick,
        leadingIcon = { Icon(icon, null, tint = if (tint == Color.White) Muted else tint) },
    )
}

// A "Downloading now" row.
@Composable
fun ActiveRow(d: DownloadItem, onCancel: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Surface1)
            .border(1.dp, Violet.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ItemThumb(d, Modifier.size(72.dp, 48.dp).clip(RoundedCornerShape(10.dp)), size = 20)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(d.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Queued and saving have fixed texts. Otherwise a non-negative progress is shown as a
            // whole percent, for example 42.7 becomes 42%, plus " · 15s left" when etaSec is 15. A
            // negative progress shows Starting….
            val phase = when (d.status) {
                DownloadStatus.QUEUED -> "Waiting…"
                DownloadStatus.SAVING -> "Saving to your phone…"
                else -> if (d.progress >= 0) "${d.progress.toInt()}%" + (if (d.etaSec > 0) " · ${d.etaSec}s left" else "") else "Starting…"
            }
            Text("${d.option.label} · $phase", fontSize = 12.sp, color = Muted, maxLines = 1)
            Spacer(Modifier.height(6.dp))
            // The bar shows a set fraction only while running with a known progress (42.7 gives
            // 0.427 of the track). In every other phase it is indeterminate.
            if (d.status == DownloadStatus.RUNNING && d.progress >= 0f) {
                LinearProgressIndicator(
                    progress = { d.progress / 100f },
                    modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(4.dp)),
                    color = Violet,
                    trackColor = Surface3,
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(4.dp)),
                    color = Violet,
                    trackColor = Surface3,
                )
            }
        }
        // While the item is being saved to the phone, no cancel button is shown.
        if (d.status != DownloadStatus.SAVING) {
            IconButton(onClick = onCancel) { Icon(AppIcons.cross, "Cancel", tint = Muted) }
        }
    }
}

@Composable
fun FailedRow(d: DownloadItem, onRetry: () -> Unit, onRemove: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Surface1)
            .border(1.dp, Line, RoundedCornerShape(18.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ItemThumb(d, Modifier.size(72.dp, 48.dp).clip(RoundedCornerShape(10.dp)), size = 20)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(d.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // For canceled items the stored error is ignored. For failed ones a null error falls
            // back to a generic text, and the message turns the danger colour.
            val msg = if (d.status == DownloadStatus.CANCELED) "Canceled" else (d.error ?: "Didn't finish")
            Text(msg, fontSize = 12.sp, color = if (d.status == DownloadStatus.CANCELED) Muted else Danger, maxLines = 2)
        }
        // Retry and Remove only pass the tap on to their callbacks; this row does not change the
        // item's status itself.
        IconButton(onClick = onRetry) { Icon(AppIcons.retry, "Retry", tint = VioletSoft) }
        IconButton(onClick = onRemove) { Icon(AppIcons.cross, "Remove", tint = Muted) }
    }
}

@Composable
private fun EmptyLibrary(onGoDownload: () -> Unit) {
    Card(24) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(BrandGradient),
                contentAlignment = Alignment.Center,
            ) {
                Icon(AppIcons.library, null, tint = Color.White, modifier = Modifier.size(32.dp))
            }
            Spacer(Modifier.height(14.dp))
            Text("Your Library is empty", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Videos and songs you download show up here, ready to play or share.",
                color = Muted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The button only calls onGoDownload; moving to the download screen is left to the
            // caller.
            Button(onClick = onGoDownload, shape = RoundedCornerShape(14.dp)) { Text("Start downloading") }
        }
    }
}
