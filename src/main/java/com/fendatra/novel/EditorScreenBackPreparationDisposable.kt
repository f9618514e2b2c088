/*
 * When the effect is disposed, clears the action set on the BackPreparation it holds, so no action
 * is left in place.
 */
package com.fendatra.novel

import androidx.compose.runtime.DisposableEffectResult

internal class EditorScreenBackPreparationDisposable(
    private val backPreparation: BackPreparation,
) : DisposableEffectResult {
    override fun dispose() {
        backPreparation.action = null
    }
}
