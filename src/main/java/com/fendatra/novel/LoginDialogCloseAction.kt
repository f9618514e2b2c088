package com.fendatra.novel

private class LoginDialogCloseAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        // Closing only sets RootDialog.None; form fields are not reset here.
        vm.setDialog(RootDialog.None)
    }
}
