/*
 * Maps a list index to the key returned for that chat message.
 */
package com.fendatra.novel

internal class ChatKeyLambda(
    private val key: Function1<AIChatMessage, Object>,
    private val items: List<AIChatMessage>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
