/*
 * Renders the custom model list as a column holding either an empty-state hint or one
 * CustomModelRow per model, with dividers between rows. Each row gets callbacks that write to the
 * shared MutableState holders: toggling a model's enabled flag, opening the editor, and a two-step
 * delete tracked through deletingModelName. Models are matched by displayName, so entries that
 * share a name are toggled and deleted together.
 */
package com.fendatra.novel

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 自定义模型列表的内容区。 */
internal class CustomModelListContent(
    private val themeMode: ThemeMode,
    private val customModels: MutableState<List<CustomAIModel>>,
    private val deletingModelName: MutableState<String?>,
    private val editingIsNew: MutableState<Boolean>,
    private val editingModel: MutableState<CustomAIModel?>,
    private val selectedModel: MutableState<String>,
    private val providerApiKeys: MutableState<Map<String, String>>,
    private val apiKey: MutableState<String>
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            // An empty list shows only the hint text, with no rows or dividers.
            if (customModels.value.isEmpty()) {
                Text(
                    text = "暂无自定义模型，点击上方“添加模型”进行配置。",
                    color = AppColors.textSecondary(themeMode),
                    fontSize = 10.sp
                )
            } else {
                customModels.value.forEachIndexed { index, model ->
                    val isDeleting = deletingModelName.value == model.displayName
                    // The callbacks are rebuilt when the model instance changes, and they read
                    // customModels.value when called, so they always act on the current list.
                    val onSelect = remember(model) {
                        { checked: Boolean ->
                            customModels.value = customModels.value.map {
                                // Other entries keep their own enabled flag, so enabling is not
                                // exclusive.
                                if (it.displayName == model.displayName) it.copy(enabled = checked) else it
                            }
                            Unit
                        }
                    }
                    val onEdit = remember(model) {
                        {
                            // Clearing any pending delete first keeps a row from staying in its
                            // confirm state while the editor is open.
                            deletingModelName.value = null
                            // Marks the editor as changing an existing entry. The model passed is
                            // the instance captured when this callback was remembered.
                            editingIsNew.value = false
                            editingModel.value = model
                            Unit
                        }
                    }
                    // This is only the first step: the row removes nothing until onConfirmDelete
                    // runs.
                    val onDeleteRequest = remember(model) {
                        { deletingModelName.value = model.displayName }
                    }
                    val onConfirmDelete = remember(model) {
                        {
                            // Removes every entry whose displayName matches, not just the one at
                            // this index.
                            customModels.value = customModels.value.filterNot { it.displayName == model.displayName }
                            // 删除当前所用模型时回退到默认模型
                            if (model.displayName == selectedModel.value) {
                                // For example, deleting the selected model "X" resets the
                                // selection to DEFAULT_AI_MODEL and loads the saved key for the
                                // default provider.
                                selectedModel.value = DEFAULT_AI_MODEL
                                apiKey.value =
                                    savedApiKeyForProvider(providerApiKeys.value, DEFAULT_AI_PROVIDER_NAME)
                            }
                            deletingModelName.value = null
                            Unit
                        }
                    }
                    // Has no key because it does not depend on the row's model.
                    val onCancelDelete = remember {
                        { deletingModelName.value = null }
                    }

                    CustomModelRow(
                        model = model,
                        themeMode = themeMode,
                        isDeleting = isDeleting,
                        onSelect = onSelect,
                        onEdit = onEdit,
                        onDeleteRequest = onDeleteRequest,
                        onConfirmDelete = onConfirmDelete,
                        onCancelDelete = onCancelDelete
                    )
                    // With three models, lastIndex is 2, so dividers appear after indexes 0 and 1
                    // only.
                    if (index < customModels.value.lastIndex) {
                        HorizontalDivider(
                            color = AppColors.divider(themeMode)
                        )
                    }
                }
            }
        }
    }
}
