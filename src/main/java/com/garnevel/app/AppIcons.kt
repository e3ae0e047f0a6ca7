/*
 * The app's own icons: plain placeholder shapes, one solid shape each, on the 24-unit grid of icon().
 */
package com.garnevel.app

import androidx.compose.ui.graphics.vector.ImageVector

object AppIcons {
    /** Arrow head pointing down. */
    val download: ImageVector = icon("download", "M4,8H20L12,20Z")
    /** Square. */
    val library: ImageVector = icon("library", "M4,4H20V20H4Z")
    /** Circle. */
    val music: ImageVector = icon("music", "M12,4A8,8 0 1,1 11.99,4Z")
    /** Upright bar. */
    val menu: ImageVector = icon("menu", "M10,3H14V21H10Z")
    /** Diamond. */
    val link: ImageVector = icon("link", "M12,3L21,12L12,21L3,12Z")
    /** Cross. */
    val cross: ImageVector = icon("cross", "M6,4L12,10L18,4L20,6L14,12L20,18L18,20L12,14L6,20L4,18L10,12L4,6Z")
    /** Arch. */
    val retry: ImageVector = icon("retry", "M3,14A9,9 0 0,1 21,14H16A4,4 0 0,0 8,14Z")
}
