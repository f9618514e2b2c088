/*
 * Returns a callback that starts editing a default-constructed custom model and flags the edit as
 * new.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private fun ModelSettingsNewModelAction(
    editingIsNew: MutableState<Boolean>,
    editingModel: MutableState<CustomAIModel?>
): () -> Unit = {
    editingIsNew.value = true
    editingModel.value = CustomAIModel()
}
