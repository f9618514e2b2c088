/*
 * Handler that clears a shared loading flag by writing false into its state, so composables that
 * read it recompose.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ResetLoadingAction(
    private val isLoading: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        isLoading.setLoading(false)
    }
}

private inline fun MutableState<Boolean>.setLoading(value: Boolean) {
    this.value = value
}
