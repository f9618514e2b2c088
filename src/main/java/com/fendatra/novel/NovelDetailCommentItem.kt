/*
 * Renders one lazy-list comment by index as a rounded card colored for the view model's theme
 * mode, with the body drawn by NovelDetailCommentContent.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class NovelDetailCommentItem(
    private val items: List<Any?>,
    private val vm: AppViewModel
)
{
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int)
    {
        // The cast throws ClassCastException if the entry at index is not a BookstoreComment.
        val comment = items[index] as BookstoreComment
        Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = AppColors.card(vm.themeMode)))
        {
            NovelDetailCommentContent(comment, vm)
        }
    }
}
