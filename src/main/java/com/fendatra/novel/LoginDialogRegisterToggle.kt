/*
 * Maps a selected index to the register flag: index 1 sets it true, and any other index, such as 0
 * or 2, sets it false.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class LoginDialogRegisterToggle(
    private val isRegister: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        isRegister.value = index == 1
    }
}
