package com.fendatra.novel

private class ClearChapterDismiss(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // Closes the dialog by setting RootDialog.None.
        vm.setDialog(RootDialog.None)
    }
}
