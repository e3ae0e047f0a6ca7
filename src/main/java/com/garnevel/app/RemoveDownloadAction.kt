/*
 * Binds one DownloadItem to a MainViewModel, and invoking it calls remove for that item.
 */
package com.garnevel.app

class RemoveDownloadAction(private val vm: MainViewModel, private val d: DownloadItem) : () -> Unit {
    override fun invoke() = vm.remove(d)
}
