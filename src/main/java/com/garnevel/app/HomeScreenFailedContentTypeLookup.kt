/*
 * Turns an index into contentType(items[index]), and an index outside items throws.
 */
package com.garnevel.app

class HomeScreenFailedContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? =
            contentType(items[index])
    }
