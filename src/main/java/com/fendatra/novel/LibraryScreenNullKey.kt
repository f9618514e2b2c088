/*
 * Content-type function that ignores its item and always returns null.
 */
package com.fendatra.novel

private object LibraryScreenNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
