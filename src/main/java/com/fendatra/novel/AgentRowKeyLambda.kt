/*
 * Maps a list index to the key that the agent key function returns.
 */
package com.fendatra.novel

internal class AgentRowKeyLambda(
    private val key: Function1<String, Object>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
