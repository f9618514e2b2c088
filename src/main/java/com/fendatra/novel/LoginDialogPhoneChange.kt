/*
 * Writes each received string into the shared phone state, replacing its previous value.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class LoginDialogPhoneChange(
    private val phone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        phone.value = it
    }
}
