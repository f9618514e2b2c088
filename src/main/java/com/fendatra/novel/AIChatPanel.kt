package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The agents offered as chips; the chip shows the text before the space. */
internal val AIChatAgents = listOf(
    "通用写作 Agent", "剧情推演 Agent", "人设生成 Agent", "大纲生成 Agent",
    "润色改写 Agent", "取名策划 Agent", "场景描写 Agent", "伏笔设计 Agent",
)

/** Suggestion chips; a tap puts the text into the prompt. */
internal val AIChatSuggestions = listOf(
    "帮我推演下一章的剧情走向",
    "为主角设计一个亦敌亦友的对手",
    "给我一个悬疑开篇的脑洞",
    "润色这段文字，让节奏更紧凑",
)

/** The AI writing assistant of the workbench: agents, suggestions, messages and the prompt. */
@Composable
fun AIChatPanel(vm: AppViewModel) {
    val theme = vm.themeMode
    val selectedAgent = remember { mutableStateOf(AIChatAgents.first()) }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val messages = vm.aiMessages
    val listState = rememberLazyListState()
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { SectionHeader("AI 写作助手", "选择智能体，输入你的构思", theme) }
            Text(
                "清空对话",
                Modifier.clip(RoundedCornerShape(10.dp)).clickable { vm.clearAIChat() }.padding(8.dp),
                color = AppColors.textSecondary(theme),
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = AgentRowContent(AIChatAgents, vm, selectedAgent))
        Spacer(Modifier.height(8.dp))
        val chatItem = ChatItem(messages, vm)
        LazyColumn(
            Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(12.dp)).background(AppColors.soft(theme)),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(messages.size, key = { messages[it].id }) { index -> chatItem(this, index) }
        }
        Spacer(Modifier.height(8.dp))
        val suggestionItem = SuggestionItem(AIChatSuggestions, vm, input)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(AIChatSuggestions.size) { index -> suggestionItem(this, index) }
        }
        Spacer(Modifier.height(8.dp))
        MultiLineInput(input.value, { input.value = it }, "输入你的问题或构思…", theme, minHeight = 72.dp)
        Spacer(Modifier.height(8.dp))
        GradientButton(
            text = if (sending.value) "生成中..." else "发送",
            modifier = Modifier.fillMaxWidth()
        ) {
            val prompt = input.value.trim()
            if (prompt.isBlank() || sending.value) return@GradientButton
            val before = vm.aiMessages.size
            sending.value = true
            vm.sendAIChat(prompt, selectedAgent.value) { sending.value = false }
            // The prompt is kept when no message was added (for example, no API key).
            if (vm.aiMessages.size > before) input.value = ""
        }
    }
}

/** One chat message: the user's on the right, the assistant's on the left with a save action. */
@Composable
internal fun ChatBubble(vm: AppViewModel, message: AIChatMessage) {
    val theme = vm.themeMode
    val mine = message.role == "user"
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        if (!mine && !message.agentName.isNullOrBlank()) {
            Text(message.agentName, color = AppColors.textTertiary(theme), fontSize = 11.sp)
            Spacer(Modifier.height(2.dp))
        }
        Text(
            message.content,
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (mine) Color(0xFF165DFF) else AppColors.card(theme))
                .padding(10.dp),
            color = if (mine) Color.White else AppColors.textPrimary(theme),
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
        if (!mine) {
            Text(
                if (message.isSavedToInspiration) "已存为灵感" else "存为灵感",
                Modifier
                    .clickable(enabled = !message.isSavedToInspiration) { vm.saveMessageToInspiration(message.id) }
                    .padding(vertical = 4.dp),
                color = if (message.isSavedToInspiration) AppColors.textTertiary(theme) else Color(0xFF165DFF),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
