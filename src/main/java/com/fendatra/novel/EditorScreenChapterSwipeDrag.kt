/*
 * Handles each horizontal drag step of a chapter swipe. Every event is consumed. The shared offset
 * moves only when no settle is running, and only when the tab index is not 0 or the text selection
 * is collapsed. The offset always stays within plus or minus the swipe width.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.text.input.TextFieldValue

internal class EditorScreenChapterSwipeDrag(
    private val chapterSwipeSettling: MutableState<Boolean>,
    private val editorTab: MutableIntState,
    private val editorValue: MutableState<TextFieldValue>,
    private val chapterSwipeOffset: MutableFloatState,
    private val chapterSwipeWidth: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // The event is consumed even when the offset does not move.
        change.consume()
        // On the editor tab, swiping is only allowed while no text is selected.
        if (!chapterSwipeSettling.value && (editorTab.intValue != 0 || editorValue.value.selection.collapsed)) {
            // Clamped to the width; for example, with width 300, offset 280 and a drag of 50, the
            // offset becomes 300, not 330.
            chapterSwipeOffset.floatValue =
                (chapterSwipeOffset.floatValue + dragAmount).coerceIn(
                    -chapterSwipeWidth.floatValue,
                    chapterSwipeWidth.floatValue,
                )
        }
    }
}
