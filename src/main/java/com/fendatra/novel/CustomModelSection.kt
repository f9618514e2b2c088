/*
 * Draws a tappable "自定义" header row inside a settings column, with the custom model list below it
 * that expands and collapses with animation. The class holds the shared MutableState objects, and
 * invoke runs inside the caller's ColumnScope. On each recomposition it reads customExpanded, so
 * the arrow rotation, the icon description and the list visibility all follow that one flag. A tap
 * on the header flips the flag through ModelSettingsToggleCustomExpanded. The other states are
 * handed on unchanged to CustomModelListContent.
 */
package com.fendatra.novel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CustomModelSection(
    private val customExpanded: MutableState<Boolean>,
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
    operator fun invoke(scope: ColumnScope) = scope.run {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
            // remember creates the toggle once for this place in the composition, so the clickable
            // modifier gets the same callback on every recomposition instead of a new object each
            // time.
            val toggle = remember { ModelSettingsToggleCustomExpanded(customExpanded) }
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = toggle),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Expanded leaves the down arrow unrotated (0 degrees). Collapsed turns it by -90
                // degrees, counterclockwise, so it points right. The content description switches
                // between the two labels in step with this.
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = if (customExpanded.value) "收起自定义模型" else "展开自定义模型",
                    modifier = Modifier.size(16.dp).rotate(if (customExpanded.value) 0f else -90f),
                    tint = AppColors.textSecondary(themeMode)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text("自定义", color = AppColors.textPrimary(themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // Enter and exit each pair a fade with a vertical size change, so the list grows out
            // of the header and shrinks back into it rather than popping in.
            AnimatedVisibility(
                visible = customExpanded.value,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                // with makes the new CustomModelListContent the receiver so that its Content
                // member can be called. The object is built again each time this block recomposes.
                with(CustomModelListContent(themeMode, customModels, deletingModelName, editingIsNew, editingModel, selectedModel, providerApiKeys, apiKey)) {
                    Content()
                }
            }
        }
    }
}
