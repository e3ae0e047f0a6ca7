/*
 * Wraps a MainViewModel so that calling the object runs its lookUp method.
 */
package com.garnevel.app

class LookUpAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.lookUp()
}
