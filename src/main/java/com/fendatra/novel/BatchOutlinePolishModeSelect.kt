/*
 * Click callback that writes its own fixed polish mode into the shared selected-mode state, so
 * each mode option needs its own instance.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class BatchOutlinePolishModeSelect(
    private val mode: BatchOutlinePolishMode,
    private val selectedMode: MutableState<BatchOutlinePolishMode>
) : () -> Unit {
    override fun invoke() {
        selectedMode.value = mode
    }
}
