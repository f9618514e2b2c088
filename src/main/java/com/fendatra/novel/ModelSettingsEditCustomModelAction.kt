/*
 * Returns a callback that opens an existing custom model in the editor. It clears any pending
 * delete and marks the edit as not new.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal fun ModelSettingsEditCustomModelAction(
    customModel: CustomAIModel,
    deletingModelName: MutableState<String?>,
    editingIsNew: MutableState<Boolean>,
    editingModel: MutableState<CustomAIModel?>
): () -> Unit = {
    deletingModelName.value = null
    editingIsNew.value = false
    editingModel.value = customModel
}
