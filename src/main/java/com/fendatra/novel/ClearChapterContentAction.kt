/*
 * Callable that opens the RootDialog.ClearChapterContent dialog by setting vm.dialog.
 */
package com.fendatra.novel

class ClearChapterContentAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.dialog = RootDialog.ClearChapterContent
    }
}
