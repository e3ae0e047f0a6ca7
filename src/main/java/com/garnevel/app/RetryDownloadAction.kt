/*
 * Binds one DownloadItem to a MainViewModel, and invoking it calls retry for that item.
 */
package com.garnevel.app

class RetryDownloadAction(private val vm: MainViewModel, private val d: DownloadItem) : () -> Unit {
    override fun invoke() = vm.retry(d)
}
