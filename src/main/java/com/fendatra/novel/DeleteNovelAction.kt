/*
 * Callable action that deletes the given novel through the view model by id.
 */
package com.fendatra.novel

class DeleteNovelAction(
    private val vm: AppViewModel,
    private val novel: Novel,
) : () -> Unit {
    override fun invoke() {
        vm.deleteNovel(novel.id)
    }
}
