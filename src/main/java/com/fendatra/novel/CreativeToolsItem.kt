/*
 * Renders the creative-tools section of a lazy list: a header, then tool cards laid out two per
 * row in a column. Each card comes from a CreativeToolStyle entry. Tapping a card sets vm.dialog
 * to a CreativeTool dialog for that entry's type.
 */
package com.fendatra.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class CreativeToolsItem(private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader("创作工具", "", vm.themeMode)
        Spacer(Modifier.height(10.dp))
        // List order sets grid order, so NAMING and SCENE share the first row and CHARACTER and
        // PLOT the second.
        val toolStyles = listOf(
            CreativeToolStyle(CreativeToolType.NAMING,  "Aa", "取名神器", "书名 / 人名 / 地名", Color(0xFFEDF4FF), Color(0xFFF7FAFF),Color(0xFF165DFF),Color(0xFF4D8DFF),Color(0xFF165DFF)),
            CreativeToolStyle(CreativeToolType.SCENE,     "景", "场景描写", "环境 / 氛围 / 镜头感", Color(0xFFF3EEFF), Color(0xFFF9F7FF),Color(0xFF7B61FF), Color(0xFF9C86FF),Color(0xFF6E57F5)),
            CreativeToolStyle(CreativeToolType.CHARACTER, "角", "角色设定", "身份 / 性格 / 关系", Color(0xFFEEF8FF), Color(0xFFF6FBFF),Color(0xFF36A3FF), Color(0xFF5AB8FF),Color(0xFF247DDA)),
            CreativeToolStyle(CreativeToolType.PLOT,        "剧", "剧情灵感", "桥段 / 反转 / 卡点", Color(0xFFFFF3EC), Color(0xFFFFF8F5),Color(0xFFFF7D00), Color(0xFFFF9E44),Color(0xFFE06A00)),
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Two cards per row; a lone card is balanced by an empty weighted slot.
            toolStyles.chunked(2).forEach { rowTools ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    rowTools.forEach { tool ->
                        CreativeToolCard(tool, modifier = Modifier.weight(1f)) {
                            // Each card's lambda captures its own tool, so the dialog receives the
                            // tapped card's type.
                            vm.dialog = RootDialog.CreativeTool(tool.type)
                        }
                    }
                    // With five tools, chunked(2) leaves a final row of one, and this weighted
                    // spacer holds that card at half width instead of full width.
                    if (rowTools.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
