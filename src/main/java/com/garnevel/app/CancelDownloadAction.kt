/*
 * Binds one DownloadItem to a MainViewModel, and invoking it calls cancel for that item.
 */
package com.garnevel.app

class CancelDownloadAction(private val vm: MainViewModel, private val d: DownloadItem) : () -> Unit {
    override fun invoke() = vm.cancel(d)
}
