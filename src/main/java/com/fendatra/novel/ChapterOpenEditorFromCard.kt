package com.fendatra.novel

/**
 * Card action that opens the editor on this chapter through the view model, with the same call as
 * the primary tap.
 */
internal class ChapterOpenEditorFromCard(
    private val vm: AppViewModel,
    private val novel: Novel,
    private val chapter: Chapter,
) : Function0<Unit> {
    override fun invoke() {
        vm.openEditor(novelId = novel.id, chapterId = chapter.id)
    }
}
