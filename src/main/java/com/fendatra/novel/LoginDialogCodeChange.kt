package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class LoginDialogCodeChange(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores raw input as typed, with no trimming or validation.
        code.value = it
    }
}
