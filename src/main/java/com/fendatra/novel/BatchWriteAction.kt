package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.math.max
import kotlin.math.min

/**
 * Start/stop button of the batch chapter dialog: stops a running batch, otherwise starts one over
 * the typed range (empty fields mean 1 and maxChapter; the view model clamps the range).
 */
internal class BatchWriteAction(
    private val vm: AppViewModel,
    private val maxChapter: Int,
    private val novel: Novel,
    private val startChapterText: MutableState<String>,
    private val endChapterText: MutableState<String>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        if (vm.batchChapterWriteRunning) {
            vm.stopBatchChapterWrite()
            return
        }
        if (!vm.ensureSoftwareLicenseDialogForAiEntry()) return
        val start = startChapterText.value.toIntOrNull() ?: 1
        val end = endChapterText.value.toIntOrNull() ?: maxChapter
        vm.startBatchChapterWriteInViewModelScope(novel.id, min(start, end), max(start, end)) { message ->
            message?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        }
    }
}
