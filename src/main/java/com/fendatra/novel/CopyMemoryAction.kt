/*
 * Click handler that copies the shown memory text to the system clipboard and then shows a short
 * "copied" toast.
 */
package com.fendatra.novel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class CopyMemoryAction(
    private val context: Context,
    private val displayText: String,
    private val memoryArchiveField: MutableState<String?>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The clip label depends on memoryArchiveField: null gives the load-log label, and any
        // field gives the archive label. If no ClipboardManager is returned, nothing is copied,
        // but the toast still appears.
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
            ClipData.newPlainText(
                "记忆" + if (memoryArchiveField.value == null) "加载日志" else "档案",
                displayText
            )
        )
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }
}
