/*
 * Binds one download to a cancel callback as a no-argument action.
 */
package com.garnevel.app

private class CancelAction(
    private val onCancel: (DownloadItem) -> Unit,
    private val download: DownloadItem,
) : () -> Unit {
    override fun invoke() {
        onCancel(download)
    }
}
