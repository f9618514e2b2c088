/*
 * Submits a login through the view model using the current phone and nickname state values.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class LoginDialogSubmitAction(
    private val vm: AppViewModel,
    private val agreed: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val nickname: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Skipped unless agreed is true and phone has non-whitespace text; a blank nickname is
        // still passed on.
        if (agreed.value && phone.value.isNotBlank()) {
            vm.login(phone.value, nickname.value)
        }
    }
}
