/*
 * Start button handler for batch outline polishing that also serves as the stop button while a run
 * is active. When no run is active, the license check must pass first. The two chapter fields then
 * become an ordered range, which is passed with the chosen mode to the view model.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.math.max
import kotlin.math.min

internal class BatchOutlinePolishStartAction(
    private val vm: AppViewModel,
    private val maxChapter: Int,
    private val novel: Novel,
    private val startChapterText: MutableState<String>,
    private val endChapterText: MutableState<String>,
    private val selectedMode: MutableState<BatchOutlinePolishMode>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // A second press during a run only stops it and never starts a new one.
        if (vm.batchOutlinePolishRunning) {
            vm.stopBatchOutlinePolish()
            return
        }
        if (!vm.ensureSoftwareLicenseDialogForAiEntry()) return
        // Empty text falls back to 1 for the start and maxChapter for the end. With maxChapter 50,
        // a start of "80" clamps to 50 and an end of "3" stays 3, and min/max then pass 3..50.
        val start = startChapterText.value.toIntOrNull()?.coerceIn(1, maxChapter) ?: 1
        val end = endChapterText.value.toIntOrNull()?.coerceIn(1, maxChapter) ?: maxChapter
        // The completion callback shows any non-null message as a long toast and closes the
        // dialog.
        vm.startBatchOutlinePolishInViewModelScope(
            novel.id,
            min(start, end),
            max(start, end),
            selectedMode.value
        ) { message ->
            message?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            vm.dialog = RootDialog.None
        }
    }
}
