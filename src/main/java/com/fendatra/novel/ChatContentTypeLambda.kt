/*
 * Adapts a per-message content-type function to the index-based form that lazy list items expect.
 */
package com.fendatra.novel

internal class ChatContentTypeLambda(
    private val contentType: Function1<AIChatMessage, Void?>,
    private val items: List<AIChatMessage>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
