package com.fendatra.novel

private class BatchChapterDismissAction(
    private val vm: AppViewModel
) : () -> Unit {
    /**
     * Closing always resets the root dialog to None and discards nothing else.
     */
    override fun invoke() {
        vm.setDialog(RootDialog.None)
    }
}
