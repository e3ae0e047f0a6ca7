/*
 * Holds the fixed pieces of the update and notice dialogs: action button labels, a title, and a
 * 48dp image loaded from R.drawable.brand_mark. Each is a single lambda stored in the object and
 * reused; the RowScope ones fit button content.
 */
package com.garnevel.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the remote update and notice dialogs.
object ComposableSingletonsRemoteUi {

    internal val downloadUpdateLabel: @Composable RowScope.() -> Unit = {
        Text("Download update", fontWeight = FontWeight.SemiBold)
    }

    /**
     * The secondary choice is dimmed with DlgMuted, while the download label above stays
     * semi-bold.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Later", color = DlgMuted)
    }

    /**
     * The image has a null content description, so accessibility services give it no label.
     */
    internal val brandMark: @Composable () -> Unit = {
        Image(painter = painterResource(R.drawable.brand_mark), contentDescription = null,
            modifier = Modifier.size(48.dp))
    }

    internal val newVersionTitle: @Composable () -> Unit = {
        Text("New version available")
    }

    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val installUpdateLabel: @Composable RowScope.() -> Unit = {
        Text("Install update")
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }
}
