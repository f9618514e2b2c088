/*
 * Writes each received string into the shared nickname state, replacing its previous value.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class LoginDialogNicknameChange(
    private val nickname: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        nickname.value = it
    }
}
