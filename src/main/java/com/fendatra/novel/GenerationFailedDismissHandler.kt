/*
 * Function object that forwards each invocation to the supplied dismiss callback.
 */
package com.fendatra.novel

internal class GenerationFailedDismissHandler(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() = onDismiss()
}
