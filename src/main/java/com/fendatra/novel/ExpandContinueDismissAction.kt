/*
 * Returns a dismiss callback that resets the root dialog to RootDialog.None.
 */
package com.fendatra.novel

internal typealias ExpandContinueDismissAction = () -> Unit

internal fun expandContinueDismissAction(vm: AppViewModel): ExpandContinueDismissAction = {
    vm.dialog = RootDialog.None
}
