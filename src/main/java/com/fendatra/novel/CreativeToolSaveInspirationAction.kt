/*
 * Saves the current result as an inspiration snippet through the view model, with its title and
 * category derived from the tool and the requirement, and then confirms with a toast.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CreativeToolSaveInspirationAction(
    private val viewModel: AppViewModel,
    private val tool: CreativeToolType,
    private val context: Context,
    private val primaryRequirement: MutableState<String>,
    private val result: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The id is "insp-" followed by the current epoch milliseconds, the tags are the tool
        // title plus a fixed label, and a fixed time text comes last.
        viewModel.addInspiration(
            InspirationSnippet(
                "insp-${System.currentTimeMillis()}",
                creativeToolInspirationTitle(tool, primaryRequirement.value),
                result.value,
                creativeToolInspirationCategory(tool),
                listOf(tool.title, "独立创作"),
                "刚刚",
            )
        )
        Toast.makeText(context, "已保存到创作库灵感。", Toast.LENGTH_SHORT).show()
    }
}
