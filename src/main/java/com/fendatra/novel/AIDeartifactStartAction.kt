/*
 * Acts as a toggle: a tap while a run is active stops it; otherwise it starts a run over the given
 * chapter range with the mode selected at tap time.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class AIDeartifactStartAction(
    private val vm: AppViewModel,
    private val maxChapter: Int,
    private val context: Context,
    private val novel: Novel,
    private val startChapter: Int,
    private val endChapter: Int,
    private val selectedMode: MutableState<AIDeartifactMode>
) : () -> Unit {
    override fun invoke() {
        if (vm.aiDeartifactRunning) {
            vm.stopAIDeartifact()
            return
        }
        // A maxChapter of zero or less means the novel has no chapters, so only a short toast
        // appears and nothing starts.
        if (maxChapter <= 0) {
            Toast.makeText(context, "当前作品还没有章节，无法进行 AI 去痕。", Toast.LENGTH_SHORT).show()
        } else {
            vm.startAIDeartifactInViewModelScope(
                novel.id,
                selectedMode.value,
                "",
                startChapter,
                endChapter,
                AIDeartifactMessageToast(context)
            )
        }
    }
}
