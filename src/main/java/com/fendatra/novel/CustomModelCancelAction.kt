/*
 * Wraps a cancel callback as a no-argument action that only forwards the call.
 */
package com.fendatra.novel

internal class CustomModelCancelAction(private val onCancel: () -> Unit) : () -> Unit {
    override fun invoke() {
        onCancel()
    }
}
