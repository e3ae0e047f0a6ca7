/*
 * Holds ready-made composable lambdas for the Library screen: delete confirmation labels, a grid
 * header and spacer, and several icons. Each is a val in a singleton object, so it is built once
 * and every caller that passes it gets the same lambda instance. Lambdas with a RowScope receiver
 * fit row-based slots such as button content, those with a LazyGridItemScope receiver are lazy
 * grid item content, and the rest fit plain no-argument slots. None of them hold state; colors
 * come from the shared values Danger, Muted and VioletSoft.
 */
package com.garnevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the Library screen.
object ComposableSingletonsLibrary {

    /**
     * The destructive choice is tinted with danger, while the keep option below uses muted, so the
     * two are easy to tell apart.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = Danger)
    }

    internal val keepLabel: @Composable RowScope.() -> Unit = {
        Text("Keep", color = Muted)
    }

    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text("Delete from your phone?")
    }

    /**
     * Grid header item: a 28sp bold title above a 14sp muted subtitle, pushed down 8dp from the
     * top of its cell.
     */
    internal val headerItem: @Composable LazyGridItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
            ) {
            Text("Library", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Everything you've saved with ClipKeep", color = Muted,
            fontSize = 14.sp)
        }
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear", color = Muted)
    }

    /**
     * Grid item that only adds 8dp of vertical blank space.
     */
    internal val spacerItem: @Composable LazyGridItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    /**
     * Emits nothing, so a slot that requires content can be filled without showing anything.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "More", modifier = Modifier.size(18.dp), tint = Muted)
    }

    internal val cancelIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Cancel", tint = Muted)
    }

    internal val retryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Retry", tint = VioletSoft)
    }

    internal val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Remove", tint = Muted)
    }

    /**
     * The 18dp icon has no content description because the text beside it names the action; an 8dp
     * spacer separates icon and label.
     */
    internal val firstDownloadLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = AppIcons.download, contentDescription = null, modifier =
            Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Download your first video", fontWeight = FontWeight.SemiBold)
    }
}
