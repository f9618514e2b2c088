/*
 * Builds the callbacks for the expand-continue dialog: one opens the dialog, and the other stops a
 * running expansion or starts a new one. A run starts only when
 * vm.ensureSoftwareLicenseDialogForAiEntry() returns true. Each run gets a result handler that
 * shows messages and closes the dialog after the run ends.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.runtime.MutableState

internal typealias ExpandContinueToggle = () -> Unit

// Stops a running expansion, otherwise starts one with clamped inputs.
internal fun expandContinueAction(
    vm: AppViewModel,
    novel: Novel,
    targetWordsText: MutableState<String>,
    chapterCountText: MutableState<String>,
    requirement: MutableState<String>,
    context: Context
): ExpandContinueToggle = {
    if (vm.expandContinueRunning) {
        vm.stopExpandContinue()
    } else if (vm.ensureSoftwareLicenseDialogForAiEntry()) {
        // Text that is not a number falls back to the default, and numbers are clamped, so "50"
        // becomes 300 and "" becomes 2500.
        val targetWords = targetWordsText.value.toIntOrNull()?.coerceIn(300, 10000) ?: 2500
        val chapterCount = chapterCountText.value.toIntOrNull()?.coerceIn(1, 50) ?: 3
        vm.startExpandContinueInViewModelScope(
            novel.id,
            chapterCount,
            targetWords,
            requirement.value,
            expandContinueResultHandler(vm, context)
        )
    }
}

class ExpandContinueAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.ExpandContinue
    }
}
