/*
 * Confirms a chapter deletion. It asks the view model to delete the target chapter from this
 * novel, clears the pending-delete state and shows a short toast saying the chapter was deleted.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ChapterDeleteConfirm(
    private val vm: AppViewModel,
    private val novel: Novel,
    private val target: Chapter,
    private val context: Context,
    private val pendingDelete: MutableState<Chapter?>,
) : Function0<Unit> {
    override fun invoke() {
        vm.deleteChapter(novelId = novel.id, chapterId = target.id)
        pendingDelete.value = null
        Toast.makeText(context, "章节已删除", Toast.LENGTH_SHORT).show()
    }
}
