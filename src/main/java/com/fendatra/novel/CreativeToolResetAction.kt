/*
 * Resets the requirement, the extra note and the result to empty strings, and leaves direction and
 * style as they were.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CreativeToolResetAction(
    private val primaryRequirement: MutableState<String>,
    private val extraNote: MutableState<String>,
    private val result: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        primaryRequirement.value = ""
        extraNote.value = ""
        result.value = ""
    }
}
