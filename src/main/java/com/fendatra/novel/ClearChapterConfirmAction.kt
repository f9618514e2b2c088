/*
 * Confirm handler for clearing chapter data. It passes the typed chapter range and the four clear
 * flags to the view model and shows the returned text as a toast.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ClearChapterConfirmAction(
    private val selectedTypes: List<String>,
    private val context: Context,
    private val maxChapter: Int,
    private val vm: AppViewModel,
    private val novel: Novel,
    private val startChapterText: MutableState<String>,
    private val endChapterText: MutableState<String>,
    private val clearContent: MutableState<Boolean>,
    private val clearSummary: MutableState<Boolean>,
    private val clearDetail: MutableState<Boolean>,
    private val clearHook: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only the emptiness of selectedTypes is checked here, and an empty list stops the handler
        // before the view model is called.
        if (selectedTypes.isEmpty()) {
            Toast.makeText(context, "请至少选择一种要清理的内容。", Toast.LENGTH_SHORT).show()
            return
        }
        // Unlike batch polish, this range is neither clamped nor reordered here. Blank fields
        // default to 1 and maxChapter.
        val start = startChapterText.value.toIntOrNull() ?: 1
        val end = endChapterText.value.toIntOrNull() ?: maxChapter
        val result = vm.clearChapterContent(
            novel.id,
            start,
            end,
            clearContent.value,
            clearSummary.value,
            clearDetail.value,
            clearHook.value
        )
        Toast.makeText(context, result, Toast.LENGTH_LONG).show()
        // The dialog closes only when the returned text starts with the success prefix, so any
        // other message leaves it open for the user to adjust the input.
        if (result.startsWith("已清理")) vm.dialog = RootDialog.None
    }
}
