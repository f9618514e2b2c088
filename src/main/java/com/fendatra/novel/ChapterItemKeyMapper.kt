package com.fendatra.novel

/**
 * Turns a list index into the key of the item at that index.
 */
private class ChapterItemKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
