/*
 * Wraps a MainViewModel so that calling the object runs its clear method.
 */
package com.garnevel.app

class ClearAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.clear()
}
