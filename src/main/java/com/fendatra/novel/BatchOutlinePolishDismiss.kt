package com.fendatra.novel

private class BatchOutlinePolishDismiss(
    private val vm: AppViewModel
) : () -> Unit {
    /**
     * Closes the dialog by setting RootDialog.None.
     */
    override fun invoke() {
        vm.setDialog(RootDialog.None)
    }
}
