/*
 * Draws a row with a connection-status heading and hint on the left and a key-test button on the
 * right. When no test is running, a tap commits the current key, sets isTestingState, and launches
 * testConnectionAndToast in the given scope with the model, key, prompt and custom-model states.
 * isTestingState is shared state: it switches the button label and blocks new taps. This
 * composable never clears the flag itself.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so it can only be placed inside a Column. providerApiKeysState is used
 * only by the key commit, and themeMode sets every text and button color.
 */
@Composable
private fun ColumnScope.ModelSettingsConnectionStatus(
    themeMode: ThemeMode,
    isTestingState: MutableState<Boolean>,
    scope: CoroutineScope,
    customModelsState: MutableState<List<CustomAIModel>>,
    modelState: MutableState<String>,
    apiKeyState: MutableState<String>,
    providerApiKeysState: MutableState<Map<String, String>>,
    vm: AppViewModel,
    selectedCustom: CustomAIModel?,
    effectiveProviderName: String,
    systemPromptState: MutableState<String>,
    context: Context
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the button leaves, so a long hint wraps
        // instead of pushing the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("连接状态", color = AppColors.textPrimary(themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(2.dp))
            Text("可先点击“测试 Key”验证，再保存。", color = AppColors.textSecondary(themeMode), fontSize = 10.sp)
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The label reads isTestingState on each recomposition, so it flips to the running text as
        // soon as the flag is set.
        SecondaryButton(
            text = if (isTestingState.value) "测试中..." else "测试 Key",
            themeMode = themeMode,
            onClick = {
                if (!isTestingState.value) {
                    // The commit runs before the flag is set and before the coroutine starts, so
                    // anything it writes to the shared states is in place when the test reads
                    // them.
                    commitCurrentKey(customModelsState, modelState, apiKeyState, providerApiKeysState)
                    // Set before launch so a second tap in the same frame is already blocked. Only
                    // testConnectionAndToast is handed this state afterwards.
                    isTestingState.value = true
                    // The test runs in a coroutine, so the click handler returns at once and the
                    // UI stays responsive while it waits.
                    scope.launch {
                        testConnectionAndToast(
                            vm = vm,
                            selectedCustom = selectedCustom,
                            effectiveProviderName = effectiveProviderName,
                            model = modelState,
                            apiKey = apiKeyState,
                            systemPrompt = systemPromptState,
                            customModels = customModelsState,
                            isTestingConnection = isTestingState,
                            context = context
                        )
                    }
                }
            }
        )
    }
}
