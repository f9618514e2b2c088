/*
 * Forwards a dismissal of the length picker to the given callback.
 */
package com.fendatra.novel

internal class LengthPickerDismiss(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() =
        onDismiss()
}
