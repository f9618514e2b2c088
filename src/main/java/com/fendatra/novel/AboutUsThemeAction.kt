/*
 * Theme-toggle handler for the About Us header that delegates to the view model.
 */
package com.fendatra.novel

internal class AboutUsThemeAction(
    private val vm: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        vm.toggleTheme()
    }
}
