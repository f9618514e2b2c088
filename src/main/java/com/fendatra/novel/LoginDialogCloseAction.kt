/*
 * Closes the current root dialog by setting the view model's dialog to RootDialog.None.
 */
package com.fendatra.novel

internal class LoginDialogCloseAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.None
    }
}
