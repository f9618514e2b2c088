/*
 * Callable action that opens the editor on the novel's latest chapter.
 */
package com.fendatra.novel

class OpenEditorAction(
    private val latestChapter: Chapter?,
    private val vm: AppViewModel,
    private val novel: Novel,
) : () -> Unit {
    override fun invoke() {
        val chapterId = latestChapter?.id
        // When latestChapter is null, invoking the action does nothing.
        if (chapterId != null) {
            vm.openEditor(novel.id, chapterId)
        }
    }
}
