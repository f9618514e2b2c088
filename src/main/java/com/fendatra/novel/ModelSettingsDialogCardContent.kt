/*
 * Builds the body of the model-settings dialog as a sequence of sections placed straight into the
 * caller's column: a header with add and close controls, the default-model dropdown, the API key
 * field, a collapsible system prompt, a connection-test card, a collapsible list of custom models,
 * and cancel and save buttons. All editable state comes in as MutableState holders owned by the
 * caller. This code reads and writes those holders directly, and it passes the same holders on to
 * the helper actions and item cards, so a change made anywhere shows up in every section on the
 * next recomposition. A typed key stays only in apiKey until either the connection test or the
 * save action runs with it.
 */
package com.fendatra.novel

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension it adds no container of its own, so the spacing between sections
 * comes only from the Spacers placed here. selectedCustom and effectiveProviderName arrive as
 * plain values rather than holders, so they reflect the caller's state as of its latest
 * recomposition.
 */
@Composable
internal fun ColumnScope.ModelSettingsDialogCardContent(
    themeMode: ThemeMode,
    keyLabel: String,
    selectedCustom: CustomAIModel?,
    effectiveProviderName: String,
    editingIsNew: MutableState<Boolean>,
    editingModel: MutableState<CustomAIModel?>,
    vm: AppViewModel,
    customModels: MutableState<List<CustomAIModel>>,
    model: MutableState<String>,
    apiKey: MutableState<String>,
    providerApiKeys: MutableState<Map<String, String>>,
    deletingModelName: MutableState<String?>,
    showKey: MutableState<Boolean>,
    context: Context,
    promptExpanded: MutableState<Boolean>,
    systemPrompt: MutableState<String>,
    isTestingConnection: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    customExpanded: MutableState<Boolean>
) {
            // ===== Header =====
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Groups the title and the add button on the left, while SpaceBetween in the outer
                // row pushes the close icon to the far edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("模型设置", color = AppColors.textPrimary(themeMode), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // Modifier order matters here: clip comes before clickable so the ripple stays
                    // inside the rounded shape, and padding comes after clickable so the padded
                    // area is also part of the touch target.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, AppColors.textTertiary(themeMode), RoundedCornerShape(6.dp))
                            .clickable {
                                // Opens the editor for a new, empty custom model
                                editingIsNew.value = true
                                editingModel.value = CustomAIModel()
                            }
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text("添加模型", color = AppColors.textPrimary(themeMode), fontSize = 10.sp)
                    }
                }
                // Closing returns to the dialog that opened the settings; nothing is saved from here.
                Icon(
                    Icons.Default.Close,
                    null,
                    modifier = Modifier.clickable { vm.closeModelSettings() },
                    tint = AppColors.textSecondary(themeMode)
                )
            }
                Spacer(Modifier.height(6.dp))

            // Static subtitle; it has no state behind it.
            Text(
                "在这里配置默认模型、自定义模型、系统提示词等。",
                color = AppColors.textSecondary(themeMode),
                fontSize = 10.sp
            )

            Spacer(Modifier.height(12.dp))

            // ===== Default Model =====
            SettingsFieldLabel("默认模型", themeMode)
            Spacer(Modifier.height(6.dp))

            // Picking a model replaces apiKey with the key stored for it (a custom model's own key,
            // otherwise its provider's), or "" if there is none. Any key typed but not saved is overwritten. deletingModelName is
            // cleared so a pending delete confirmation does not carry over to the new selection.
            SelectionDropdown(
                options = modelOptions(customModels.value),
                selected = model.value,
                themeMode = themeMode,
                onChanged = SelectModelAction(model, customModels, apiKey, providerApiKeys, deletingModelName)
            )

            Spacer(Modifier.height(10.dp))

            // ===== API Key =====
            SettingsFieldLabel(keyLabel, themeMode)
            Spacer(Modifier.height(6.dp))

            // Typing only updates apiKey. providerApiKeys is not touched here, so a changed key
            // lives only in apiKey until the save or the connection test commits it.
            KeyInputRow(
                value = apiKey.value,
                onValueChange = {
                    apiKey.value = it
                },
                placeholder = if (selectedCustom != null) "请输入该自定义模型的 API Key" else "请输入 $keyLabel",
                showKey = showKey.value,
                onToggleShowKey = { showKey.value = !showKey.value },
                themeMode = themeMode,
                isError = apiKey.value.isBlank()
            )

            // The help row appears only when no custom model is selected and the provider is
            // DeepSeek. Selecting a custom model hides it even if that model's provider is
            // DeepSeek, because the selectedCustom check fails first.
            if (selectedCustom == null && effectiveProviderName == "DeepSeek") {
                Spacer(Modifier.height(6.dp))

                // The row supplies the URL, and this lambda hands it to the system as an
                // ACTION_VIEW intent so that an app able to open the link handles it.
                DeepSeekKeyHelpRow(themeMode) { url ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }

            Spacer(Modifier.height(12.dp))

            // ===== Prompt =====
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { promptExpanded.value = !promptExpanded.value },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arrow points down at 0° when the prompt is expanded and right at -90° when
                // it is collapsed. The content description names the action that a tap will
                // perform next.
                Icon(
                    Icons.Default.KeyboardArrowDown,
                    contentDescription = if (promptExpanded.value) "收起系统提示词" else "展开系统提示词",
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(if (promptExpanded.value) 0f else -90f),
                    tint = AppColors.textSecondary(themeMode)
                )
                Spacer(Modifier.width(4.dp))
                Text("系统提示词", color = AppColors.textPrimary(themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // When collapsed, the text field leaves composition once the exit animation ends. The
            // typed text survives because it lives in the caller-owned systemPrompt holder.
            AnimatedVisibility(
                visible = promptExpanded.value,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                Column {
                    Spacer(Modifier.height(8.dp))

                    // Each keystroke writes straight into systemPrompt, which
                    // testConnectionAndToast and SaveModelSettingsAction later read. The field has
                    // a fixed 160dp height, and its transparent indicator colors leave only the
                    // rounded, filled container visible.
                    OutlinedTextField(
                        value = systemPrompt.value,
                        onValueChange = { systemPrompt.value = it },
                        modifier = Modifier.fillMaxWidth().height(160.dp),
                        label = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("系统提示词", fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "修改后自动生效",
                                    color = AppColors.textSecondary(themeMode),
                                    fontSize = 12.sp
                                )
                            }
                        },
                        shape = RoundedCornerShape(20.dp),
                        textStyle = LocalTextStyle.current.copy(fontSize = 10.sp, color = AppColors.textPrimary(themeMode)),
                        colors = TextFieldDefaults.colors(
                            unfocusedContainerColor = AppColors.soft(themeMode),
                            focusedContainerColor = AppColors.soft(themeMode),
                            unfocusedIndicatorColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedLabelColor = AppColors.textSecondary(themeMode),
                            focusedLabelColor = AppColors.textPrimary(themeMode),
                            unfocusedTextColor = AppColors.textPrimary(themeMode),
                            focusedTextColor = AppColors.textPrimary(themeMode)
                        )
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // ===== Connection Card =====
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AppColors.soft(themeMode))
            ) {

                Column(Modifier.padding(12.dp)) {

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Link, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(8.dp))
                        // SelectionContainer lets the user long-press and copy the card's title
                        // and description text.
                        SelectionContainer {
                            Text("连接测试", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                        }
                        Spacer(Modifier.weight(1f))
                    }

                    Spacer(Modifier.height(6.dp))
                    SelectionContainer {
                        Text(
                            "快速检测当前模型与 API Key 是否可用",
                            color = AppColors.textSecondary(themeMode),
                            fontSize = 10.sp
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    // The label follows isTestingConnection, so the button reads as busy for as
                    // long as testConnectionAndToast keeps the flag set.
                    SecondaryButton(
                        text = if (isTestingConnection.value) "测试中..." else "测试连接",
                        themeMode = themeMode,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // A click while isTestingConnection is true does nothing. The flag is set
                        // before the launch and cleared by testConnectionAndToast.
                        if (!isTestingConnection.value) {
                            // Runs synchronously in the click handler, before the coroutine
                            // starts, so the stored key matches the typed one when the test reads
                            // it. The commit happens whether or not the test later succeeds.
                            commitCurrentKey(customModels, model, apiKey, providerApiKeys)
                            // Setting the flag before the launch means a second click that arrives
                            // before the coroutine begins is already rejected by the guard above.
                            isTestingConnection.value = true
                            // The test runs in the caller's scope so the click handler returns at
                            // once. Its arguments are mostly holders, so the test reads their
                            // values when it actually runs, not when the button was clicked.
                            coroutineScope.launch {
                                testConnectionAndToast(vm, selectedCustom, effectiveProviderName, model, apiKey, systemPrompt, customModels, isTestingConnection, context)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // ===== Custom Model Card =====
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AppColors.soft(themeMode))
            ) {

                // The whole header row, not only the arrow, toggles the list. padding is applied
                // after clickable so the touch area covers the padding too.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { customExpanded.value = !customExpanded.value }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                        Icons.Default.KeyboardArrowDown,
                        contentDescription = if (customExpanded.value) "收起自定义模型列表" else "展开自定义模型列表",
                        modifier = Modifier
                            .size(16.dp)
                            .rotate(if (customExpanded.value) 0f else -90f),
                        tint = AppColors.textSecondary(themeMode)
                    )
                    Spacer(Modifier.width(6.dp))
                        Column {
                            Text("自定义模型", fontWeight = FontWeight.Bold, color = AppColors.textPrimary(themeMode), fontSize = 13.sp)
                            // The count reads customModels directly, so it stays current while the
                            // list is collapsed and changes as cards add or delete models.
                            Text("${customModels.value.size} 个模型",
                                color = AppColors.textSecondary(themeMode),
                                fontSize = 10.sp)
                        }
                    }
                }
                // Wrapping the animated list makes the text inside every item card selectable.
                SelectionContainer(modifier = Modifier.fillMaxWidth()) {
                    AnimatedVisibility(
                        visible = customExpanded.value,
                        enter = fadeIn() + expandVertically(),
                        exit = fadeOut() + shrinkVertically()
                    ) {
                        Column(Modifier.padding(bottom = 12.dp)) {
                            // An empty list shows a placeholder instead of the LazyColumn, so the
                            // lazy list is only composed when it has at least one item.
                            if (customModels.value.isEmpty()) {
                                Text(
                                    "暂无模型",
                                    modifier = Modifier.fillMaxSize().padding(8.dp),
                                    color = AppColors.textPrimary(themeMode),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                            } else {

                                // The fixed height gives the lazy list a bounded viewport inside
                                // the surrounding column. When there are more models than fit in
                                // 250dp, the list scrolls within that space.
                                LazyColumn(Modifier.height(250.dp)) {

                                    // Each card gets the same holders used above, so deleting,
                                    // editing or selecting a model inside a card updates the
                                    // dropdown, the key field and the count on the next
                                    // recomposition.
                                    items(customModels.value) { item ->
                                        ModelItemCard(
                                            item = item,
                                            themeMode = themeMode,
                                            deletingModelName = deletingModelName,
                                            customModels = customModels,
                                            editingIsNew = editingIsNew,
                                            editingModel = editingModel,
                                            selectedModel = model,
                                            providerApiKeys = providerApiKeys,
                                            apiKey = apiKey
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // ===== Footer Buttons =====
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Same as the close icon: the dialog closes without saving.
                SecondaryButton("取消", themeMode, Modifier.weight(1f)) {
                    vm.closeModelSettings()
                }
                // Both footer buttons take weight 1f, so they split the row width equally. The
                // save action is rebuilt on every recomposition with the current holders and
                // provider name, and it is then called as the button's click handler.
                GradientButton(
                    text = "保存设置",
                    icon = Icons.Default.Save,
                    modifier = Modifier.weight(1f),
                    onClick = SaveModelSettingsAction(vm, effectiveProviderName, context, customModels, model, apiKey, providerApiKeys, systemPrompt)
                )
            }
}
