/*
 * Key function that returns null for every item it receives.
 */
package com.fendatra.novel

private object NovelDetailNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any?
    {
        return null
    }
}
