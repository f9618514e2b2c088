/*
 * Callable action that opens the given novel's chapter list in the view model.
 */
package com.fendatra.novel

class OpenChapterListAction(
    private val vm: AppViewModel,
    private val novel: Novel,
) : () -> Unit {
    override fun invoke() {
        vm.openChapterList(novel.id)
    }
}
