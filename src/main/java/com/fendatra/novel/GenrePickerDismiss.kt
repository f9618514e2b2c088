/*
 * Forwards a dismissal to the given callback and leaves the picked genre state untouched.
 */
package com.fendatra.novel

internal class GenrePickerDismiss(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() =
        onDismiss()
}
