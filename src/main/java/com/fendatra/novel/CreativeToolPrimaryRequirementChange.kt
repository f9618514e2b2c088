/*
 * Text-change callback that stores the primary requirement text unchanged, with no filtering or
 * length limit.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class CreativeToolPrimaryRequirementChange(
    private val primaryRequirement: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        primaryRequirement.value = text
    }
}
