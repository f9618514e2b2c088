/*
 * Reports the one length fixed at construction to the callback when invoked.
 */
package com.fendatra.novel

internal class LengthPickerSelect(
    private val onSelect: (NovelLength) -> Unit,
    private val length: NovelLength
) : () -> Unit {
    override fun invoke() =
        onSelect(length)
}
