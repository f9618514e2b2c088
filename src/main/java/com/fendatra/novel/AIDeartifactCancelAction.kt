/*
 * Closes the root dialog by resetting it to None, nothing else.
 */
package com.fendatra.novel

internal class AIDeartifactCancelAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.None
    }
}
