/*
 * Function0 wrapper that calls the given dismiss callback when invoked.
 */
package com.fendatra.novel

private class NovelExportDialogDismissAction(
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    override fun invoke()
    {
        onDismiss()
    }
}
