package com.fendatra.novel

private class ClearChapterCancel(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // Closes the dialog by setting RootDialog.None.
        vm.setDialog(RootDialog.None)
    }
}
