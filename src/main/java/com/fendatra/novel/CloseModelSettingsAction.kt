/*
 * Callback object that passes a close request on to the view model's closeModelSettings.
 */
package com.fendatra.novel

internal class CloseModelSettingsAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.closeModelSettings()
    }
}
