/*
 * Content-type function that gives no type for any chat message.
 */
package com.fendatra.novel

internal object ChatNullContentType : Function1<AIChatMessage, Void?> {
    override fun invoke(message: AIChatMessage): Void? {
        return null
    }
}
