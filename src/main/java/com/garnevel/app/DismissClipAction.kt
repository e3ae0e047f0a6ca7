/*
 * Wraps a MainViewModel so that calling the object runs its dismissClip method.
 */
package com.garnevel.app

class DismissClipAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.dismissClip()
}
