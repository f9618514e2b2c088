/*
 * Back-button handler that asks the view model to return to the main screen.
 */
package com.fendatra.novel

internal class AboutUsBackAction(
    private val vm: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        vm.backToMain()
    }
}
