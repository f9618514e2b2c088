/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.fendatra.novel

private class LibraryScreenContentTypeKey(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
