/*
 * Stores the new name only if it has at most 64 characters; longer input leaves the old name
 * unchanged.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CustomModelNameSetter(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 64) name.value = value
    }
}
