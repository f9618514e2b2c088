/*
 * Callable that opens the RootDialog.AIDeartifact dialog by setting vm.dialog.
 */
package com.fendatra.novel

class AIDeartifactAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.AIDeartifact
    }
}
