/*
 * Returns a callback that hides the root dialog by setting RootDialog.None.
 */
package com.fendatra.novel

internal typealias ExpandContinueCloseAction = () -> Unit

internal fun expandContinueCloseAction(vm: AppViewModel): ExpandContinueCloseAction = {
    vm.dialog = RootDialog.None
}
