/*
 * Returns a remembered click handler that adds a chapter to the novel. It opens the new chapter in
 * the editor, or shows a short toast when addNewChapter returns null.
 */
package com.fendatra.novel

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberChapterListNewChapterAction(vm: AppViewModel, novel: Novel): () -> Unit {
    val context = LocalContext.current
    // The lambda is rebuilt whenever vm, novel or context changes, so it never keeps an old
    // novel.id.
    return remember(vm, novel, context) {
        {
            val chapter = vm.addNewChapter(novel.id)
            if (chapter != null) {
                vm.openEditor(novel.id, chapter.id)
            } else {
                Toast.makeText(
                    context,
                    "单部作品最多支持 999 章",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
