/*
 * Starts a guest login through the view model, passing empty phone and nickname strings and true.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class LoginDialogGuestLoginAction(
    private val vm: AppViewModel,
    private val agreed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Calls are ignored while agreed is false.
        if (agreed.value) {
            vm.login("", "", true)
        }
    }
}
