/*
 * Renders the body of the custom model editor dialog: a header with a close icon, inputs for API
 * format, request address, model ID, display name and key, checkboxes for full URL and enabled, an
 * optional error line and two action buttons. All field values live in MutableState holders owned
 * by the caller. Each control writes its edits straight back into its holder, so this function
 * keeps no state of its own. Reset rewrites those holders from a default CustomAIModel, while save
 * hands the same holders to CustomModelSaveAction along with onSave, existingNames and the initial
 * model.
 */
package com.fendatra.novel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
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

/** Content of the card shown by the custom model editor dialog. */
@Composable
fun ColumnScope.CustomModelEditorDialogContent(
    themeMode: ThemeMode,
    formatOptions: List<String>,
    formatLabel: (String) -> String,
    urlHint: String,
    isNew: Boolean,
    onCancel: () -> Unit,
    apiFormat: MutableState<String>,
    baseUrl: MutableState<String>,
    fullUrl: MutableState<Boolean>,
    modelId: MutableState<String>,
    name: MutableState<String>,
    apiKey: MutableState<String>,
    showKey: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onSave: (CustomAIModel) -> Unit,
    existingNames: List<String>,
    initial: CustomAIModel?
) {
    // Header row: SpaceBetween pushes the title to the start and the close icon to the far end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // isNew chooses between the add and edit titles, and the same flag chooses the save
        // button's label below.
        Text(
            text = if (isNew) "自定义模型" else "编辑自定义模型",
            color = AppColors.textPrimary(themeMode),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // The close icon has no content description and only calls onCancel, so the form states
        // keep whatever was typed.
        Icon(Icons.Default.Close, null, Modifier.clickable(onClick = onCancel), tint = AppColors.textSecondary(themeMode))
    }
    Spacer(Modifier.height(6.dp))
    Text("支持任意 OpenAI 兼容或 Anthropic 兼容接口，保存后可像内置模型一样使用。", color = AppColors.textSecondary(themeMode), fontSize = 10.sp)
    Spacer(Modifier.height(12.dp))
    SettingsFieldLabel("* API 格式", themeMode)
    Spacer(Modifier.height(6.dp))
    // The dropdown shows apiFormat.value as the current choice and overwrites it on selection;
    // formatLabel turns each stored option into its displayed text.
    SelectionDropdown(
        options = formatOptions,
        currentValue = apiFormat.value,
        themeMode = themeMode,
        optionLabel = formatLabel,
        onSelect = { apiFormat.value = it }
    )
    Spacer(Modifier.height(10.dp))
    SettingsFieldLabel("* 自定义请求地址", themeMode)
    Spacer(Modifier.height(6.dp))
    InputCard(
        value = baseUrl.value,
        onValueChange = { baseUrl.value = it },
        placeholder = "https://api.openai.com/v1",
        themeMode = themeMode,
        keyboardOptions = UrlKeyboardOptions
    )
    Spacer(Modifier.height(4.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox only records fullUrl; urlHint comes from the caller, so any hint that
        // depends on this choice has to be built there.
        Checkbox(fullUrl.value, { fullUrl.value = it })
        Text("完整 URL", color = AppColors.textPrimary(themeMode), fontSize = 11.sp)
    }
    Text(urlHint, color = AppColors.textTertiary(themeMode), fontSize = 10.sp)
    Spacer(Modifier.height(10.dp))
    SettingsFieldLabel("* 模型 ID", themeMode)
    Spacer(Modifier.height(6.dp))
    InputCard(
        value = modelId.value,
        onValueChange = { modelId.value = it },
        placeholder = "输入模型 ID",
        themeMode = themeMode,
        keyboardOptions = PlainTextKeyboardOptions
    )
    Spacer(Modifier.height(10.dp))
    SettingsFieldLabel("模型显示名称", themeMode)
    Spacer(Modifier.height(6.dp))
    InputCard(
        value = name.value,
        onValueChange = { name.value = it },
        placeholder = "未设置时默认显示模型 ID",
        themeMode = themeMode,
        keyboardOptions = PlainTextKeyboardOptions
    )
    Spacer(Modifier.height(4.dp))
    Text("在模型列表中展示的名称，未设置时默认显示模型 ID。", color = AppColors.textTertiary(themeMode), fontSize = 10.sp)
    Spacer(Modifier.height(10.dp))
    SettingsFieldLabel("* API 密钥", themeMode)
    Spacer(Modifier.height(6.dp))
    // onToggleShow inverts the current showKey value, so each tap flips the key between masked and
    // visible.
    KeyInputRow(
        value = apiKey.value,
        onValueChange = { apiKey.value = it },
        placeholder = "请输入 API 密钥",
        showKey = showKey.value,
        onToggleShow = { showKey.value = !showKey.value },
        themeMode = themeMode
    )
    Spacer(Modifier.height(6.dp))
    Text("密钥仅保存到本机配置文件，请勿分享含密钥的配置或备份。", color = AppColors.textTertiary(themeMode), fontSize = 10.sp)
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(enabled.value, { enabled.value = it })
        Text("启用该模型", color = AppColors.textPrimary(themeMode), fontSize = 11.sp)
    }
    // The error spacer and text are composed only while errorMessage is non-null, so setting it to
    // null removes the whole block.
    errorMessage.value?.let { error ->
        Spacer(Modifier.height(6.dp))
        Text(error, color = Color(0xFFE5484D), fontSize = 10.sp)
    }
    Spacer(Modifier.height(12.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Both buttons use weight 1f and split the row width equally after the 10 dp gap. Reset
        // falls back to the OpenAI format and URL when the default model leaves them blank, clears
        // the error, and leaves showKey unchanged.
        SecondaryButton(
            text = "重置",
            themeMode = themeMode,
            modifier = Modifier.weight(1f),
            onClick = {
                // Restores the form fields to a blank model's defaults
                val model = CustomAIModel()
                apiFormat.value = model.apiFormat.ifBlank { AI_API_FORMAT_OPENAI }
                baseUrl.value = model.baseUrl.ifBlank { "https://api.openai.com/v1" }
                fullUrl.value = model.fullUrl
                modelId.value = model.modelId
                name.value = model.name
                apiKey.value = model.apiKey
                enabled.value = model.enabled
                errorMessage.value = null
            }
        )
        // CustomModelSaveAction runs on every recomposition and receives the MutableState holders
        // themselves rather than their current values. A null initial is replaced by a default
        // CustomAIModel().
        GradientButton(
            text = if (isNew) "添加模型" else "保存模型",
            icon = Icons.Default.Save,
            modifier = Modifier.weight(1f),
            // Validation goes through validateCustomModel; its message is shown below the fields
            // and every field stays as typed. When editing, the model's own name is not a clash.
            onClick = CustomModelSaveAction(onSave, existingNames, apiFormat, baseUrl, fullUrl, modelId, name, apiKey, enabled, initial ?: CustomAIModel(), errorMessage)
        )
    }
}
