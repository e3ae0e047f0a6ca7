/*
 * Collects the main screen's fixed composable pieces: navigation icons and labels, a styled
 * snackbar, status cards, a how-to panel, menu icons and account action labels. Each lambda is
 * created once inside the object and reused on every use. The receiver of each lambda matches the
 * slot it is written for: RowScope for row content, BoxScope for box content, LazyItemScope for
 * lazy list items, a SnackbarData parameter for snackbar rendering, and no receiver for plain
 * slots. Colors come from shared values such as Muted, Danger, VioletSoft and Surface3.
 */
package com.garnevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the main screen.
object ComposableSingletonsMainActivity {

    internal val downloadTabIcon: @Composable () -> Unit = {
        Icon(imageVector = AppIcons.download, contentDescription = null)
    }

    internal val downloadTabLabel: @Composable () -> Unit = {
        Text("Download")
    }

    internal val libraryTabIcon: @Composable BoxScope.() -> Unit = {
        Icon(imageVector = AppIcons.library, contentDescription = null)
    }

    internal val libraryTabLabel: @Composable () -> Unit = {
        Text("Library")
    }

    /**
     * Matches the snackbar parameter of a SnackbarHost: it receives the current SnackbarData and
     * draws it with 14dp rounded corners, a surface3 background, white content and a violetSoft
     * action.
     */
    internal val snackbar: @Composable (SnackbarData) -> Unit = { data: SnackbarData ->
        Snackbar(snackbarData = data, shape = RoundedCornerShape(14.dp), containerColor = Surface3,
            contentColor = Color.White, actionColor = VioletSoft)
    }

    /**
     * The three InfoCard items differ only in text and flags: busy = true for the two waiting
     * states, isError = true for the startup failure card.
     */
    internal val engineStartingCard: @Composable LazyItemScope.() -> Unit = {
        InfoCard(text = "Getting ready… this only takes a few seconds on first launch.",
            busy = true)
    }

    internal val engineFailedCard: @Composable LazyItemScope.() -> Unit = {
        InfoCard(text = "ClipKeep couldn't start. Close and reopen the app; if it keeps happening, reinstall it from clipkeep.example/app.",
            isError = true)
    }

    internal val lookupLoadingCard: @Composable LazyItemScope.() -> Unit = {
        InfoCard(text = "Reading the link and finding every quality…", busy = true)
    }

    internal val howToItem: @Composable LazyItemScope.() -> Unit = {
        HowTo()
    }

    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "Menu", tint = Muted)
    }

    /**
     * Null content descriptions here and in the icons below leave those icons without an
     * accessibility label.
     */
    internal val updateEngineIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
    }

    internal val accountsMenuLabel: @Composable () -> Unit = {
        Text("Accounts (optional)")
    }

    internal val accountsMenuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.AccountCircle, contentDescription = null)
    }

    internal val moreToolsMenuLabel: @Composable () -> Unit = {
        Text("More free tools on clipkeep.example")
    }

    internal val moreToolsMenuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Home, contentDescription = null)
    }

    /**
     * Smaller 18dp muted close icon whose accessibility label is "Dismiss".
     */
    internal val dismissClipIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(18.dp), tint = Muted)
    }

    internal val linkPlaceholder: @Composable () -> Unit = {
        Text("Paste a link here", color = Muted)
    }

    internal val linkIcon: @Composable () -> Unit = {
        Icon(imageVector = AppIcons.link, contentDescription = null, tint = Muted)
    }

    internal val clearLinkIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Clear", tint = Muted)
    }

    /**
     * Panel with 18dp padding and 12dp between children: a semi-bold heading, three Step rows
     * numbered 1 to 3 in order, then a muted 13sp note.
     */
    internal val howToPanel: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement =
            Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("Fastest way: share straight here", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Step("1", "Open a video in YouTube, TikTok, Instagram or Facebook.")
            Step("2", "Tap Share → ClipKeep. Or copy the link and come back here.")
            Step("3", "Tap Download. It lands in your Gallery, or Music for MP3.")
            Text(text = "Downloads use your phone's own connection, so they work even when websites block other downloaders.",
            color = Muted, fontSize = 13.sp)
        }
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * Same text as the earlier accounts label, but a separate lambda, so the two are distinct
     * objects.
     */
    internal val accountsDialogTitle: @Composable () -> Unit = {
        Text("Accounts (optional)")
    }

    /**
     * Sign out uses danger and sign in uses violetSoft, so the two account actions differ in
     * color.
     */
    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", color = Danger)
    }

    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text("Sign in", color = VioletSoft)
    }
}
