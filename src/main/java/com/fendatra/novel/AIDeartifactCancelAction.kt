package com.fendatra.novel

private class AIDeartifactCancelAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // Only closes the dialog and does not stop a running job.
        vm.setDialog(RootDialog.None)
    }
}
