/*
 * Draws a card with a gradient background that holds a row of five action tiles. Each tile is
 * built from the shared view model. Below the row, the card shows status lines for four batch
 * jobs. On each recomposition the card reads the running flags and status strings from vm, so a
 * status line appears only while its job's flag is true. The first two tiles also pass vm and a
 * GuideStep to guideTarget.
 */
package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ChapterListCard(vm: AppViewModel) {
    // The Card is clipped with this shape, and the background call below uses its own
    // RoundedCornerShape of the same 22.dp radius, so the gradient corners line up with the card's
    // corners.
    val shape = RoundedCornerShape(22.dp)
    // The container colour is transparent, so the gradient drawn by the modifier's background
    // shows through the card instead of being covered by it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(Color(0xFF165DFF), Color(0xFF7B61FF))),
                RoundedCornerShape(22.dp),
            ),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("小说批量创作", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // The five tiles need 5 × 104dp plus 4 × 10dp of spacing, which is 560dp. That is
            // wider than many phone screens, so horizontalScroll lets the row overflow and be
            // swiped instead of squeezing the tiles.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This tile and the next are the only ones given a guideTarget modifier, with
                // GuideStep.OUTLINE and GuideStep.BODY in that order. The other three tiles have
                // only the fixed width.
                ActionGridItem(
                    label = "写细纲钩子",
                    modifier = Modifier.width(104.dp).guideTarget(vm, GuideStep.OUTLINE),
                    action = BatchOutlinePolishAction(vm),
                )
                ActionGridItem(
                    label = "写章节正文",
                    modifier = Modifier.width(104.dp).guideTarget(vm, GuideStep.BODY),
                    action = BatchChapterWriteAction(vm),
                )
                ActionGridItem(
                    label = "续写扩纲",
                    modifier = Modifier.width(104.dp),
                    action = ExpandContinueAction(vm),
                )
                ActionGridItem(
                    label = "AI 去痕",
                    modifier = Modifier.width(104.dp),
                    action = AIDeartifactAction(vm),
                )
                ActionGridItem(
                    label = "清理文章内容",
                    modifier = Modifier.width(104.dp),
                    action = ClearChapterContentAction(vm),
                )
            }
            // Each job's flag is checked on its own, so when several jobs run at once their status
            // lines stack in this order. ifBlank shows the default text when the status string is
            // empty or only whitespace.
            if (vm.batchOutlinePolishRunning) {
                Spacer(Modifier.height(8.dp))
                Text(
                    vm.batchOutlinePolishStatus.ifBlank { "AI 正在批量写章节细纲..." },
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
            // This is the same pattern for the chapter-writing job, using its own flag and status
            // string.
            if (vm.batchChapterWriteRunning) {
                Spacer(Modifier.height(8.dp))
                Text(
                    vm.batchChapterWriteStatus.ifBlank { "AI 正在批量写章节..." },
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
            if (vm.expandContinueRunning) {
                Spacer(Modifier.height(8.dp))
                Text(
                    vm.expandContinueStatus.ifBlank { "AI 正在续写新章节..." },
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
            // Only four jobs have status lines. The clear-content tile's action has no running
            // flag read here.
            if (vm.aiDeartifactRunning) {
                Spacer(Modifier.height(8.dp))
                Text(
                    vm.aiDeartifactStatus.ifBlank { "AI 正在去痕章节正文..." },
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
        }
    }
}
