/*
 * Draws the body of a creative tool dialog as one scrolling column: a title row with a close icon,
 * a primary requirement field with example chips, chip rows for direction and style, a free-text
 * extra note, the clear and generate buttons, a progress line, and a result card with copy and
 * save buttons. The caller owns every piece of input and output state, passed in as MutableState.
 * This code only reads those states and writes them from chip, text and button callbacks, so each
 * write recomposes the dialog. Generating, dismissing and saving go to action factories built from
 * vm and the same states. The generating and result states decide which of the lower sections
 * appear.
 */
package com.fendatra.novel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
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
import kotlinx.coroutines.CoroutineScope

/** Card content of the creative tool dialog: inputs, generate controls and the generated result. */
@Composable
internal fun ColumnScope.CreativeToolDialogContent(
    tool: CreativeToolType,
    vm: AppViewModel,
    exampleOptions: List<String>,
    primaryRequirement: MutableState<String>,
    directionOptions: List<String>,
    direction: MutableState<String>,
    styleOptions: List<String>,
    style: MutableState<String>,
    extraNote: MutableState<String>,
    result: MutableState<String>,
    generating: MutableState<Boolean>,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    context: Context
) {
                    // verticalScroll comes before padding in the chain, so the 18.dp inset sits
                    // inside the scrolled content and scrolls with it, rather than staying fixed
                    // around the viewport.
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            // weight(1f) gives the title column all the width left after the close
                            // icon, so a long tool title cannot push the icon out of the row.
                            Column(Modifier.weight(1f)) {
                                Text(tool.title, color = AppColors.textPrimary(vm.themeMode), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text("填写需求后直接生成可落地结果", color = AppColors.textSecondary(vm.themeMode), fontSize = 11.sp)
                            }
                            // Closing sets RootDialog.None. The local input states passed in are
                            // owned by the caller and are not reset here.
                            Icon(Icons.Default.Close, "关闭", Modifier.clickable(onClick = CreativeToolDismiss(vm)), tint = AppColors.textSecondary(vm.themeMode))
                        }
                        Spacer(Modifier.height(14.dp))
                        Text(creativeToolPrimaryLabel(tool), color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // The example chips and the text box below write the same
                        // primaryRequirement state. Picking a chip replaces whatever was typed,
                        // and typing afterwards edits the chip's text.
                        ChipsRow(
                            options = exampleOptions,
                            selected = primaryRequirement.value,
                            onSelect = { primaryRequirement.value = it },
                            themeMode = vm.themeMode
                        )
                        Spacer(Modifier.height(8.dp))
                        // The primary box is fixed at 108.dp, taller than the 88.dp extra-note
                        // box.
                        MultiLineInput(
                            value = primaryRequirement.value,
                            onValueChange = { primaryRequirement.value = it },
                            placeholder = creativeToolPrimaryPlaceholder(tool),
                            themeMode = vm.themeMode,
                            height = 108.dp
                        )

                        Spacer(Modifier.height(12.dp))
                        Text("创作方向", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // Direction has no free-text field. It only changes by picking a chip, so
                        // until then it holds whatever value the caller started it with.
                        ChipsRow(
                            options = directionOptions,
                            selected = direction.value,
                            onSelect = { direction.value = it },
                            themeMode = vm.themeMode
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("风格偏好", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // Style works like direction: its value only comes from styleOptions or
                        // the caller's initial state.
                        ChipsRow(
                            options = styleOptions,
                            selected = style.value,
                            onSelect = { style.value = it },
                            themeMode = vm.themeMode
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("补充要求", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // extraNote is passed to the generate action along with the other inputs.
                        // The clear button resets it, but it is not passed to the save action.
                        MultiLineInput(
                            value = extraNote.value,
                            onValueChange = { extraNote.value = it },
                            placeholder = creativeToolExtraPlaceholder(tool),
                            themeMode = vm.themeMode,
                            height = 88.dp
                        )
                        Spacer(Modifier.height(14.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Clear empties primaryRequirement, extraNote and result. It leaves
                            // direction, style and generating as they are. An empty result hides
                            // the result section and turns the generate label back to "立即生成" when
                            // no request is running.
                            SecondaryButton(
                                "清空",
                                vm.themeMode,
                                Modifier.weight(1f),
                                onClick = {
                                    primaryRequirement.value = ""
                                    extraNote.value = ""
                                    result.value = ""
                                }
                            )
                            GradientButton(
                                text = when {
                                    // `generating` is checked first, so the label reads "生成中..."
                                    // while a request is in flight, whatever `result` holds.
                                    generating.value -> "生成中..."
                                    // The label follows the same blank test as the result section.
                                    // For example, with generating false and result "  " (spaces
                                    // only), it reads "立即生成". Once result holds text, it reads
                                    // "换一版".
                                    result.value.isBlank() -> "立即生成"
                                    else -> "换一版"
                                },
                                icon = Icons.Default.AutoAwesome,
                                modifier = Modifier.weight(1f),
                                // The action checks the API key, reports a failure (such as the
                                // licence gate) instead of crashing, and clears the result on one.
                                onClick = CreativeToolGenerateAction(vm, scope, generating, tool, primaryRequirement, direction, style, extraNote, result)
                            )
                        }

                        // The progress row and the result section use separate conditions. When
                        // generating is true and result is not blank, both show together, with the
                        // older result below the spinner.
                        if (generating.value) {
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                // The progress text puts in tool.title, so it names the tool being
                                // run.
                                Text("正在整理 ${tool.title} 结果...", color = AppColors.textSecondary(vm.themeMode), fontSize = 11.sp)
                            }
                        }

                        // isNotBlank treats a result of only whitespace as empty, so the card and
                        // the copy and save buttons stay hidden for it.
                        if (result.value.isNotBlank()) {
                            Spacer(Modifier.height(14.dp))
                            // DetailTextCard shows the full result.value with a fixed accent
                            // colour that does not depend on themeMode, unlike the text colours
                            // above.
                            DetailTextCard("生成结果", result.value, vm.themeMode, accent = Color(0xFF165DFF))
                            Spacer(Modifier.height(10.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Copy puts the result on the clipboard as plain text, with
                                // tool.title as the clip label, then shows a short toast. The
                                // clipboard and context come from the caller.
                                SecondaryButton(
                                    text = "复制结果",
                                    themeMode = vm.themeMode,
                                    modifier = Modifier.weight(1f),
                                    onClick = {
                                        clipboard.setPrimaryClip(ClipData.newPlainText(tool.title, result.value))
                                        android.widget.Toast.makeText(context, "已复制", android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                )
                                // Save gets only primaryRequirement and result. Direction, style
                                // and extraNote are not passed to it, so the action cannot see
                                // them.
                                SecondaryButton(
                                    text = "保存灵感",
                                    themeMode = vm.themeMode,
                                    modifier = Modifier.weight(1f),
                                    onClick = CreativeToolSaveInspirationAction(vm, tool, context, primaryRequirement, result)
                                )
                            }
                        }
                    }
}
