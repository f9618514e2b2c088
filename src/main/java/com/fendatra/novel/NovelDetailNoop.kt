/*
 * A zero-argument callback whose invocation does nothing and returns Unit.
 */
package com.fendatra.novel

private object NovelDetailNoop : () -> Unit {
    override fun invoke() = Unit
}
