package com.fendatra.novel

private class CreativeToolDismiss(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // Closes the dialog by setting RootDialog.None.
        vm.dialog = RootDialog.None
    }
}
