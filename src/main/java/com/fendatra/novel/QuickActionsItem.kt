package com.fendatra.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class QuickActionsItem(private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader("快速创作入口", "从灵感-大纲-正文，轻松生成百万字", vm.themeMode)
        Spacer(Modifier.height(10.dp))
        // spacedBy adds the 10dp only between children, so it has no effect until a second card is
        // added.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping opens the novel writing entry, as the guide's CREATE step does. The
            // guideTarget modifier ties this card to GuideStep.CREATE, so removing the card or that
            // modifier leaves the step without a target.
            QuickActionCard("小说写作", "长篇构思 / 世界观搭建", Icons.Default.Book, Color(0xFF165DFF), vm.themeMode, Modifier.fillMaxWidth().guideTarget(vm, GuideStep.CREATE)) { vm.openNovelWritingEntry() }
        }
    }
}
