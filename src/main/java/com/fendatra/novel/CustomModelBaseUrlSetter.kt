/*
 * A single-argument callback that stores the edited base URL text in the shared form state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CustomModelBaseUrlSetter(private val baseUrl: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        baseUrl.value = text
    }
}
