package com.fendatra.novel

/**
 * Primary click action that asks the view model to open the editor on this novel's chapter.
 */
internal class ChapterOpenEditor(
    private val vm: AppViewModel,
    private val novel: Novel,
    private val chapter: Chapter,
) : Function0<Unit> {
    override fun invoke() {
        vm.openEditor(novelId = novel.id, chapterId = chapter.id)
    }
}
