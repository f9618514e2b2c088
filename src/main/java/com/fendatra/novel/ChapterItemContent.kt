/*
 * Draws one chapter card in a lazy list. It shows the body and outline word counts that the view
 * model reports for that chapter. Tapping the card or its AI-fix action opens the editor, and the
 * delete action marks the chapter as pending deletion.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class ChapterItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val novel: Novel,
    private val pendingDelete: MutableState<Chapter?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every index passed in must hold a Chapter, because any other value throws a
        // ClassCastException.
        val chapter = items[index] as Chapter
        val counts = vm.chapterOutlineWordCounts(novelId = novel.id, chapter = chapter)
        // The tag is blue only when the chapter body has non-blank text; otherwise it uses the
        // theme's tertiary colour.
        DetailContentCard(
            title = chapter.title,
            supporting = "正文：${chapter.wordCount} 字 · 摘要：${counts.summary} 字 · 细纲：${counts.detail} 字 · 钩子：${counts.hook} 字",
            themeMode = vm.themeMode,
            tagColor = if (chapter.content.isNotBlank()) Color(0xFF165DFF) else AppColors.textTertiary(vm.themeMode),
            onPrimary = ChapterOpenEditor(vm = vm, novel = novel, chapter = chapter),
            onDelete = remember(chapter) {
                // The delete callback is remembered per chapter, so it is reused across
                // recompositions until the chapter changes.
                ChapterPendingDelete(chapter = chapter, pendingDeleteChapter = pendingDelete)
            },
            onAiFix = ChapterOpenEditorFromCard(vm = vm, novel = novel, chapter = chapter),
        )
    }
}
