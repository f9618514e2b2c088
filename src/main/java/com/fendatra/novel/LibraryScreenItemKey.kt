/*
 * Maps a list index to the key computed for that item.
 */
package com.fendatra.novel

private class LibraryScreenItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
