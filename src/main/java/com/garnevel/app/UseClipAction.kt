/*
 * Wraps a MainViewModel so that calling the object runs its useClip method.
 */
package com.garnevel.app

class UseClipAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.useClip()
}
