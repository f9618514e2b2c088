/*
 * Forwards a dismissal of the pending review to the view model.
 */
package com.fendatra.novel

internal class AIDeartifactDismissReviewAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dismissAIDeartifactReview()
    }
}
