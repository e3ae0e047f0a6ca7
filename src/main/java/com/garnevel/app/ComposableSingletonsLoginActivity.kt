/*
 * Keeps one close icon, labelled "Close" for accessibility, as a single shared lambda for plain
 * composable slots on the login screen.
 */
package com.garnevel.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the login screen.
object ComposableSingletonsLoginActivity {

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close")
    }
}
