/*
 * Adapts an item-based key function into an index-based lookup over a fixed list.
 */
package com.fendatra.novel

private class NovelDetailKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any?
    {
        return key(items[index])
    }
}
