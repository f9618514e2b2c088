/*
 * Content-type function that gives no type for any agent chip.
 */
package com.fendatra.novel

internal object AgentRowNullContentType : Function1<String, Void?> {
    override fun invoke(agent: String): Void? {
        return null
    }
}
