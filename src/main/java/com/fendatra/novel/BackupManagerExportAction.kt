/*
 * Switches the root dialog to the project export dialog.
 */
package com.fendatra.novel

internal class BackupManagerExportAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.ExportProject
    }
}
