/*
 * Callback that forwards to the view model's openLicensePortal call.
 */
package com.fendatra.novel

class OpenLicensePortalAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.openLicensePortal()
    }
}
