/*
 * A no-argument click handler that puts the current result text on the system clipboard as plain
 * text, labelled with the tool title, and then shows a short toast.
 */
package com.fendatra.novel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CreativeToolCopyAction(
    private val clipboard: ClipboardManager?,
    private val tool: CreativeToolType,
    private val context: Context,
    private val result: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // When the clipboard is null the copy is skipped, but the toast below still shows.
        clipboard?.setPrimaryClip(ClipData.newPlainText(tool.title, result.value))
        Toast.makeText(context, "${tool.title}结果已复制。", Toast.LENGTH_SHORT).show()
    }
}
