/*
 * Draws one custom AI model row and binds it to the shared state of the model settings list.
 * CustomModelRow holds no state of its own: it shows the checkbox, the name and a subtitle, and it
 * swaps the edit and delete icons for confirm and cancel texts while isDeleting is true.
 * ModelItemCard works out isDeleting by comparing deletingModelName with the row's displayName, so
 * only the row named there asks for confirmation. Deleting is therefore two steps: the delete icon
 * stores the name, and confirm removes the model and clears the name again.
 */
package com.fendatra.novel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One custom model in the model settings list: the checkbox enables or disables it, the icons edit
 * it or ask to delete it; while [isDeleting] the row asks for confirmation instead.
 */
@Composable
internal fun CustomModelRow(
    model: CustomAIModel,
    themeMode: ThemeMode,
    isDeleting: Boolean,
    onSelect: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDeleteRequest: () -> Unit,
    onConfirmDelete: () -> Unit,
    onCancelDelete: () -> Unit
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The checkbox shows model.enabled and hands the newly requested checked value to
        // onSelect; the row does not change enabled itself.
        Checkbox(model.enabled, onSelect)
        Column(Modifier.weight(1f)) {
            Text(model.displayName, color = AppColors.textPrimary(themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // The subtitle is the format label, a dot and the provider label; a blank provider
            // label is replaced by the raw modelId, so the second part is never empty.
            Text(
                "${CustomModelFormatLabel(model.apiFormat)} · ${customModelProviderLabel(model).ifBlank { model.modelId }}",
                color = AppColors.textSecondary(themeMode),
                fontSize = 10.sp
            )
        }
        // Confirm mode takes the place of the edit and delete icons, so the row cannot be edited
        // while a delete waits for an answer.
        if (isDeleting) {
            Text("确认删除", Modifier.clickable(onClick = onConfirmDelete).padding(6.dp), color = Color(0xFFF53F3F), fontSize = 11.sp)
            Text("取消", Modifier.clickable(onClick = onCancelDelete).padding(6.dp), color = AppColors.textSecondary(themeMode), fontSize = 11.sp)
        } else {
            Icon(Icons.Default.Edit, "编辑", Modifier.size(18.dp).clickable(onClick = onEdit), tint = AppColors.textSecondary(themeMode))
            Spacer(Modifier.width(12.dp))
            Icon(Icons.Default.Delete, "删除", Modifier.size(18.dp).clickable(onClick = onDeleteRequest), tint = AppColors.textSecondary(themeMode))
        }
    }
}

/**
 * A [CustomModelRow] for one entry of the model settings list. Deleting the model in use falls back
 * to the default model and its provider's key, as [CustomModelListContent] does.
 */
@Composable
internal fun ModelItemCard(
    item: CustomAIModel,
    themeMode: ThemeMode,
    deletingModelName: MutableState<String?>,
    customModels: MutableState<List<CustomAIModel>>,
    editingIsNew: MutableState<Boolean>,
    editingModel: MutableState<CustomAIModel?>,
    selectedModel: MutableState<String>,
    providerApiKeys: MutableState<Map<String, String>>,
    apiKey: MutableState<String>
) {
    // displayName serves as the row's identity throughout: for the confirm state, for the removal
    // filter and for the comparison with the selected model.
    CustomModelRow(
        model = item,
        themeMode = themeMode,
        isDeleting = deletingModelName.value == item.displayName,
        onSelect = ModelSettingsSetCustomModelEnabled(customModels, item),
        onEdit = ModelSettingsEditCustomModelAction(item, deletingModelName, editingIsNew, editingModel),
        onDeleteRequest = { deletingModelName.value = item.displayName },
        onConfirmDelete = {
            customModels.value = customModels.value.filterNot { it.displayName == item.displayName }
            if (item.displayName == selectedModel.value) {
                // When the deleted model was the one in use, the selection falls back to
                // DEFAULT_AI_MODEL, and the key field is reloaded from the saved key of the
                // default provider so that model and key stay matched.
                selectedModel.value = DEFAULT_AI_MODEL
                apiKey.value = savedApiKeyForProvider(providerApiKeys.value, DEFAULT_AI_PROVIDER_NAME)
            }
            deletingModelName.value = null
        },
        onCancelDelete = { deletingModelName.value = null }
    )
}
