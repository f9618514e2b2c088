/*
 * Returns a callback that opens the backup manager dialog.
 */
package com.fendatra.novel

internal typealias ExportBackupManagerAction = () -> Unit

internal fun exportBackupManagerAction(vm: AppViewModel): ExportBackupManagerAction = {
    vm.dialog = RootDialog.BackupManager
}
