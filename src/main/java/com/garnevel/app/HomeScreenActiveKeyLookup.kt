/*
 * Turns an index into key(items[index]), and an index outside items throws.
 */
package com.garnevel.app

class HomeScreenActiveKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? =
            key(items[index])
    }
