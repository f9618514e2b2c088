package com.fendatra.novel

private class AIDeartifactDismissDialog(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // Closing sets the root dialog to None and resets nothing else here.
        vm.setDialog(RootDialog.None)
    }
}
