/*
 * Holds ready-made composable lambdas for the Library screen: delete confirmation labels, a grid
 * header and spacer, and several icons. Each is a val in a singleton object, so it is built once
 * and every caller that passes it gets the same lambda instance. Lambdas with a RowScope receiver
 * fit row-based slots such as button content, those with a LazyGridItemScope receiver are lazy
 * grid item content, and the rest fit plain no-argument slots. None of them hold state; colors
 * come from the shared values danger, muted and violetSoft.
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
object `ComposableSingletons$LibraryKt` {

    /**
     * The destructive choice is tinted with danger, while the keep option below uses muted, so the
     * two are easy to tell apart.
     */
    internal val `lambda$_1102747146`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = Danger)
    }

    internal val `lambda$800916532`: @Composable RowScope.() -> Unit = {
        Text("Keep", color = Muted)
    }

    internal val `lambda$_1939822257`: @Composable () -> Unit = {
        Text("Delete from your phone?")
    }

    /**
     * Grid header item: a 28sp bold title above a 14sp muted subtitle, pushed down 8dp from the
     * top of its cell.
     */
    internal val `lambda$1876697275`: @Composable LazyGridItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
            ) {
            Text("Library", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Everything you've saved with ClipKeep", color = Muted,
            fontSize = 14.sp)
        }
    }

    internal val `lambda$_312848746`: @Composable RowScope.() -> Unit = {
        Text("Clear", color = Muted)
    }

    /**
     * Grid item that only adds 8dp of vertical blank space.
     */
    internal val `lambda$1378905842`: @Composable LazyGridItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    /**
     * Emits nothing, so a slot that requires content can be filled without showing anything.
     */
    internal val `lambda$_377139050`: @Composable () -> Unit = {}

    internal val `lambda$_1119245600`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "More", modifier = Modifier.size(18.dp), tint = Muted)
    }

    internal val `lambda$459432474`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Cancel", tint = Muted)
    }

    internal val `lambda$1470485724`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Retry", tint = VioletSoft)
    }

    internal val `lambda$314477075`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Remove", tint = Muted)
    }

    /**
     * The 18dp icon has no content description because the text beside it names the action; an 8dp
     * spacer separates icon and label.
     */
    internal val `lambda$1127839296`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = AppIcons.download, contentDescription = null, modifier =
            Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Download your first video", fontWeight = FontWeight.SemiBold)
    }
}
