/*
 * Adapts an item-based content-type function into an index-based one over a fixed list.
 */
package com.fendatra.novel

private class NovelDetailContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any?
    {
        return contentType(items[index])
    }
}
