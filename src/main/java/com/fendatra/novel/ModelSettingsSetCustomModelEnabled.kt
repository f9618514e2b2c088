/*
 * Returns a switch handler that rebuilds the custom model list. Each entry whose display name
 * matches gets the new enabled flag, and duplicates are updated too.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal fun ModelSettingsSetCustomModelEnabled(
    customModels: MutableState<List<CustomAIModel>>,
    customModel: CustomAIModel
): (Boolean) -> Unit = { enabled ->
    customModels.value = customModels.value.map {
        if (it.displayName == customModel.displayName) {
            it.copy(enabled = enabled)
        } else {
            it
        }
    }
}
