/*
 * Writes each received string into the shared code state, replacing its previous value.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class LoginDialogCodeChange(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        code.value = it
    }
}
