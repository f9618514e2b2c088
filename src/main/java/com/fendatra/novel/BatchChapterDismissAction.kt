/*
 * Closes whichever root dialog is open by resetting vm.dialog to RootDialog.None.
 */
package com.fendatra.novel

internal class BatchChapterDismissAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.None
    }
}
