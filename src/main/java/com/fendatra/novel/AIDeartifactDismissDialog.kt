/*
 * Closes the root dialog by setting it to None, like cancel.
 */
package com.fendatra.novel

internal class AIDeartifactDismissDialog(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.None
    }
}
