/*
 * Applies the pending review through the view model, shows a long toast naming the review's
 * chapter order, then closes the dialog.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast

internal class AIDeartifactApplyReviewAction(
    private val vm: AppViewModel,
    private val context: Context,
    private val review: AIDeartifactReview
) : () -> Unit {
    override fun invoke() {
        vm.applyAIDeartifactReview()
        Toast.makeText(context, "第 ${review.chapterOrder} 章已应用去痕稿。", Toast.LENGTH_LONG).show()
        vm.dialog = RootDialog.None
    }
}
