/*
 * Writes each new Boolean straight into the full-URL state it holds.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class CustomModelFullUrlSetter(
    private val fullUrl: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        fullUrl.value = value
    }
}
