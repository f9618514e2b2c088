/*
 * Renders the body of the AI de-artifact dialog inside a caller's ColumnScope: a header with a
 * close icon, a mode picker, the chosen mode's description and prompt, two chapter inputs, status
 * or result cards, an optional review panel and a bottom button row. The caller owns every piece
 * of editable state (chapter texts, selected mode, measured Y positions) as MutableState, so this
 * function writes to them but keeps no state of its own. The chapter texts are not parsed here;
 * startChapter, endChapter and isBatchMode are used exactly as passed in. Click handlers come from
 * factory functions that take vm and the values each action needs.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

/**
 * safeMaxChapter is used only as the end field's placeholder, while maxChapter is passed on to the
 * start action. review is nullable, and a non-null review switches on the review panel below.
 */
@Composable
internal fun ColumnScope.AIDeartifactDialogContent(
    vm: AppViewModel,
    novel: Novel,
    review: AIDeartifactReview?,
    isBatchMode: Boolean,
    maxChapter: Int,
    startChapter: Int,
    endChapter: Int,
    safeMaxChapter: Int,
    startChapterText: MutableState<String>,
    endChapterText: MutableState<String>,
    selectedMode: MutableState<AIDeartifactMode>,
    contentTopY: MutableState<Float>,
    reviewTopY: MutableState<Float>,
    context: Context
) {
    // Each layout pass writes the window top of the whole content column into contentTopY.
    // Together with reviewTopY from the review panel, code holding both states can compare where
    // the review sits relative to the content's top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                contentTopY.value = coords.boundsInWindow().top
            },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
                // The title column takes weight 1f, so it fills the free width and pushes the
                // close icon to the row's end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "小说 AI 去痕",
                            color = AppColors.textPrimary(vm.themeMode),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The close icon uses the same dismiss handler as the left bottom button, so
                    // both close the dialog the same way in every state.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = AppColors.textSecondary(vm.themeMode),
                        modifier = Modifier.clickable(onClick = AIDeartifactDismissDialog(vm))
                    )
                }

                Text("去痕模式", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // ChipsRow deals only in labels, so onSelect maps the label back to an entry with
                // firstOrNull. If two entries shared a label, the first would win. A label with no
                // match leaves the current selection unchanged.
                ChipsRow(
                    items = AIDeartifactMode.entries.map { it.label },
                    selected = selectedMode.value.label,
                    onSelect = { label ->
                        AIDeartifactMode.entries.firstOrNull { it.label == label }?.let { selectedMode.value = it }
                    },
                    themeMode = vm.themeMode
                )
                // The description, and the prompt card below it, are read from selectedMode on
                // each recomposition. Picking a chip therefore updates both at once.
                Text(
                    selectedMode.value.description,
                    color = AppColors.textSecondary(vm.themeMode),
                    fontSize = 11.sp,
                    lineHeight = 18.sp
                )

                Text("模式描述词", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // The card has a fixed height of 132dp, so a long prompt scrolls inside it instead
                // of stretching the dialog.
                ReadonlyScrollableCard(
                    selectedMode.value.prompt,
                    vm.themeMode,
                    132.dp
                )

                Text("批量自动去痕", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("从第几章", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // Non-digits are dropped on every edit: typing "1a2" stores "12" and "-3"
                        // stores "3". An empty string is still allowed, and the placeholder then
                        // shows "1".
                        InputCard(
                            value = startChapterText.value,
                            onValueChange = { startChapterText.value = it.filter { ch -> ch.isDigit() } },
                            placeholder = "1",
                            themeMode = vm.themeMode
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("到第几章", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // The placeholder hints at safeMaxChapter when the field is empty. The
                        // stored text is not checked against that limit here.
                        InputCard(
                            value = endChapterText.value,
                            onValueChange = { endChapterText.value = it.filter { ch -> ch.isDigit() } },
                            placeholder = safeMaxChapter.toString(),
                            themeMode = vm.themeMode
                        )
                    }
                }
                // The batch hint orders the range with min and max. A start of 10 and an end of 3
                // therefore reads as chapters 3 to 10.
                Text(
                    if (isBatchMode) {
                        "当前为批量模式：将处理第 ${min(startChapter, endChapter)} 章到第 ${max(startChapter, endChapter)} 章；已写正文的章节会逐章自动保存，不再逐章弹出审核。"
                    } else {
                        "当前为单章模式：生成后会显示审核稿，由你确认后再应用。"
                    },
                    color = AppColors.textSecondary(vm.themeMode),
                    fontSize = 11.sp,
                    lineHeight = 18.sp
                )

                // While a run is active, the status card shows vm.aiDeartifactStatus. A blank
                // status falls back to a fixed default line.
                if (vm.aiDeartifactRunning) {
                    DetailTextCard(
                        title = "正在去痕",
                        value = vm.aiDeartifactStatus.ifBlank { "AI 正在改写章节正文..." },
                        themeMode = vm.themeMode,
                        accentColor = Color(0xFF165DFF)
                    )
                }

                // The result card appears only when nothing is running, no review is pending and
                // the result is non-blank. A pending review therefore hides the plain result.
                if (!vm.aiDeartifactRunning && review == null && vm.aiDeartifactResult.isNotBlank()) {
                    DetailTextCard(
                        title = "去痕结果",
                        value = vm.aiDeartifactResult,
                        themeMode = vm.themeMode,
                        accentColor = Color(0xFF165DFF)
                    )
                }

                if (review != null) {
                    // This column reports its own window top to reviewTopY, in the same way the
                    // outer column does for contentTopY. It is composed only while a review
                    // exists.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned { coords ->
                                reviewTopY.value = coords.boundsInWindow().top
                            },
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The title combines the review's chapter order and mode label, for
                        // example "第 5 章 · " followed by the label. The body shows the assistant's
                        // reply.
                        DetailTextCard(
                            title = "第 ${review.chapterOrder} 章 · ${review.modeLabel}",
                            value = review.assistantReply,
                            themeMode = vm.themeMode,
                            accentColor = Color(0xFF165DFF)
                        )
                        Text("去痕稿预览", color = AppColors.textPrimary(vm.themeMode), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // The revised text gets a taller fixed box of 220dp, and its content
                        // scrolls inside it.
                        ReadonlyScrollableCard(
                            review.revisedText,
                            vm.themeMode,
                            220.dp
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Discarding the draft and applying it are separate factory-built
                            // handlers. Apply captures this specific review instance, along with
                            // vm and context.
                            SecondaryButton(
                                title = "放弃本次稿",
                                themeMode = vm.themeMode,
                                modifier = Modifier.weight(1f),
                                onClick = AIDeartifactDismissReviewAction(vm)
                            )
                            GradientButton(
                                title = "应用到正文",
                                icon = Icons.Default.Check,
                                modifier = Modifier.weight(1f),
                                onClick = AIDeartifactApplyReviewAction(vm, context, review)
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The label depends on state: running, finished with a review or result, or
                    // idle. The action is always AIDeartifactDismissDialog. Stopping a run is only
                    // reachable through the right-hand button.
                    SecondaryButton(
                        title = if (vm.aiDeartifactRunning) "后台运行" else if (review != null || vm.aiDeartifactResult.isNotBlank()) "关闭" else "取消",
                        themeMode = vm.themeMode,
                        modifier = Modifier.weight(1f),
                        onClick = AIDeartifactDismissDialog(vm)
                    )
                    // One handler serves both start and stop; only the title and icon switch on
                    // vm.aiDeartifactRunning. selectedMode is passed as the MutableState itself,
                    // so the action can read whichever mode is current at click time.
                    GradientButton(
                        title = if (vm.aiDeartifactRunning) "停止去痕" else "开始去痕",
                        icon = if (vm.aiDeartifactRunning) Icons.Default.Stop else Icons.Default.AutoAwesome,
                        modifier = Modifier.weight(1f),
                        onClick = AIDeartifactStartAction(vm, maxChapter, context, novel, startChapter, endChapter, selectedMode)
                    )
                }
    }
}
