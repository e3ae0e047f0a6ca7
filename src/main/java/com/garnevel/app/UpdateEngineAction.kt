/*
 * Wraps a MainViewModel so that calling the object runs its updateEngine method.
 */
package com.garnevel.app

class UpdateEngineAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.updateEngine()
}
