/*
 * Renders the system prompt editor: a multi-line input bound to a shared MutableState and a
 * right-aligned button that restores the built-in default. The input's change handler and the
 * button's click handler are both small action objects that write into that same state. Because
 * the field's value is read back from that state, Compose recomposes it with whatever either
 * action wrote. The default prompt is also passed as the input's placeholder.
 */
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

internal class SystemPromptSettingsContent(
    private val themeMode: ThemeMode,
    private val systemPrompt: MutableState<String>
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
     * AnimatedVisibility content block; the body itself does not use the scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(6.dp))

            // Each keystroke goes through SetSystemPromptAction into the shared state; the
            // rendered value is always read back from that state.
            MultiLineInput(
                value = systemPrompt.value,
                onValueChange = SetSystemPromptAction(systemPrompt),
                placeholder = DEFAULT_GLOBAL_SYSTEM_PROMPT,
                themeMode = themeMode,
                height = 110.dp,
                singleLine = false
            )

            Spacer(modifier = Modifier.height(6.dp))

            // End arrangement pushes the reset button to the right edge under the input.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Clicking replaces the shared state that the input above reads, so the field
                // shows the default prompt on the next recomposition.
                SecondaryButton(
                    text = "默认提示词",
                    themeMode = themeMode,
                    onClick = SystemPromptResetAction(systemPrompt)
                )
            }
        }
    }
}
