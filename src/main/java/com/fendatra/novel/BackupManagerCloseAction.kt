/*
 * Closes the backup manager by resetting the root dialog to None.
 */
package com.fendatra.novel

internal class BackupManagerCloseAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.None
    }
}
