/*
 * Stores each edit of the requirement text exactly as typed; AiAssistantConfirmAction trims it
 * only when confirming.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

/** 更新改写需求 */
internal class AiRewriteRequirementChange(
    private val aiRewriteRequirement: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        aiRewriteRequirement.value = value
    }
}
