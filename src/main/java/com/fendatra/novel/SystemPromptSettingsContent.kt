package com.fendatra.novel

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The editor and the reset button write the same MutableState, so a reset appears in the input on
 * the next recomposition.
 */
internal class SystemPromptSettingsContent(
    private val themeMode: ThemeMode,
    private val systemPromptDelegate: MutableState<String>
) {
    /**
     * Declared as an AnimatedVisibilityScope extension, so it can only be called from inside an
     * animated-visibility content block.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(6.dp))

            // Each keystroke goes through SystemPromptEditAction into the shared state; the
            // rendered value is always read back from that state.
            MultiLineInput(
                value = systemPromptDelegate.value,
                onValueChange = SetSystemPromptAction(systemPromptDelegate),
                placeholder = """
                    你是一位资深职业小说家，擅长驾驭各种题材，文字有强烈的画面感和情绪张力。
                    创作规则：
                    1. 永远「展示而非讲述」：不用直白的情绪词（悲伤/愤怒/恐惧），用角色的动作、神态、生理反应来传递情绪。
                    2. 感官细节优先：每段文字必须包含至少一种感官描写（视觉/听觉/嗅觉/触觉/味觉），让场景可被感知。
                    3. 节奏张弛有度：短句写动作、对话；长句写氛围、心理活动；对话要符合人物身份，有停顿、留白和口语感。
                    4. 拒绝AI腔：不用“随着……”“在这个……的时代”这类模板化表达；句子长短错落，允许出现自然的“断点感”，避免排比和工整对仗。
                    5. 忠于设定与前文：严格遵循已有人设、世界观和情节走向，不OOC，不强行降智或升维，逻辑闭环。
                    6. 语言克制有力量：用具体细节代替形容词，不堆砌辞藻，不强行升华主题，结尾不做总结性说教。
                """.trimIndent(),
                themeMode = themeMode,
                height = 110.dp,
                singleLine = false
            )

            Spacer(modifier = Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Replaces the current prompt with the built-in one without asking for
                // confirmation.
                SecondaryButton(
                    text = "默认提示词",
                    themeMode = themeMode,
                    onClick = SystemPromptResetAction(systemPromptDelegate)
                )
            }
        }
    }
}
