/*
 * Callback that opens the pause choice while the plan is generating, and otherwise asks the view
 * model to resume story planning.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

class ToggleOrResumeAction(
    private val plan: StoryPlanDraft,
    private val vm: AppViewModel,
    private val showPauseChoice: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (plan.isGenerating) {
            showPauseChoice.value = true
        } else {
            vm.resumeStoryPlanningInViewModelScope()
        }
    }
}
