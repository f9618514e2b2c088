/*
 * Callback that hides the pause choice by setting the shared flag to false.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

class HidePauseChoiceAction(
    private val showPauseChoice: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPauseChoice.value = false
    }
}
