/*
 * Returns null for any item, so all items share one content type.
 */
package com.garnevel.app

/** Content type used when none is given: the same null type for every item. */
object LibraryGridNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
