/*
 * Dismiss callback that closes the current root dialog by setting it to none.
 */
package com.fendatra.novel

internal class BatchOutlinePolishDismiss(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.None
    }
}
