/*
 * Zero-argument callback that forwards to the view model's closeStoryPlanning call.
 */
package com.fendatra.novel

class CloseStoryPlanningAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.closeStoryPlanning()
    }
}
