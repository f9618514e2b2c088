/*
 * Stores each Boolean it receives into the shared agreed state, overwriting the previous value.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class LoginDialogAgreedChange(
    private val agreed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        agreed.value = it
    }
}
