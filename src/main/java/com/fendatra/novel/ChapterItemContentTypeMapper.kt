package com.fendatra.novel

/**
 * Turns a list index into the content type of the item at that index.
 */
private class ChapterItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
