/*
 * Adapts a per-suggestion content-type function to the index-based form that lazy list items
 * expect.
 */
package com.fendatra.novel

internal class SuggestionContentTypeLambda(
    private val contentType: Function1<String, Void?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
