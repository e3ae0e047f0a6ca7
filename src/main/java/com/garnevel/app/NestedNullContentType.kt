/*
 * A stateless singleton that ignores its argument, so one shared instance can serve every caller.
 */
package com.garnevel.app

// Default per-item function of the lazy list: always yields null.
object NestedNullContentType : (Any?) -> Nothing? {
        override fun invoke(item: Any?): Nothing? =
            null
    }
