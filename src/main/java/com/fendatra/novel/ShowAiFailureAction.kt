/*
 * Callback that passes the plan's error message, or empty text when it is null, to showAIFailure.
 */
package com.fendatra.novel

class ShowAiFailureAction(
    private val vm: AppViewModel,
    private val plan: StoryPlanDraft
) : () -> Unit {
    override fun invoke() {
        vm.showAIFailure(plan.errorMessage ?: "")
    }
}
