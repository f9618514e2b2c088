package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val LABEL_SAVE = "保存"
const val DISMISS = "取消"

object AppIcons {
    fun undo(): ImageVector = Icons.AutoMirrored.Filled.Undo
    fun redo(): ImageVector = Icons.AutoMirrored.Filled.Redo
}

/** Primary action: blue-to-purple gradient. Callers name the label either `text` or `title`. */
@Composable
fun GradientButton(
    text: String = "",
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    title: String = text,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFF165DFF), Color(0xFF7B61FF))))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
        }
        Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Secondary action: soft background with a thin border. */
@Composable
fun SecondaryButton(
    text: String,
    themeMode: ThemeMode,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.soft(themeMode))
            .border(1.dp, AppColors.divider(themeMode), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = AppColors.textPrimary(themeMode), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** The `title =` call form; the parameter order keeps positional calls on the form above. */
@Composable
fun SecondaryButton(title: String, themeMode: ThemeMode, onClick: () -> Unit, modifier: Modifier = Modifier) =
    SecondaryButton(title, themeMode, modifier, onClick)

/** The app's own chip (not material3's): blue when selected. */
@Composable
fun FilterChip(label: String, selected: Boolean, themeMode: ThemeMode, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFF165DFF).copy(alpha = 0.12f) else AppColors.soft(themeMode))
            .border(1.dp, if (selected) Color(0xFF165DFF) else AppColors.divider(themeMode), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Color(0xFF165DFF) else AppColors.textSecondary(themeMode),
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}

/** A sideways-scrolling row of chips; the chip equal to `selected` shows as chosen. */
@Composable
fun ChipsRow(
    items: List<String> = emptyList(),
    selected: String,
    onSelect: (String) -> Unit,
    themeMode: ThemeMode,
    options: List<String> = items
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        options.forEach { option ->
            FilterChip(option, option == selected, themeMode) { onSelect(option) }
        }
    }
}

/**
 * Tabs in a soft rounded track. Callers name the list `items` or `tabs` and the callback
 * `onSelectedChange` or `onTabSelected`. Without `itemWidth` the tabs share the width equally;
 * with it the track scrolls sideways.
 */
@Composable
fun SegmentedTabs(
    items: List<String> = emptyList(),
    selectedIndex: Int,
    onSelectedChange: (Int) -> Unit = {},
    themeMode: ThemeMode,
    fontSize: TextUnit = 13.sp,
    itemWidth: Dp? = null,
    tabs: List<String> = items,
    onTabSelected: (Int) -> Unit = onSelectedChange
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.soft(themeMode))
            .then(if (itemWidth != null) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        tabs.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Text(
                label,
                modifier = (if (itemWidth != null) Modifier.width(itemWidth) else Modifier.weight(1f))
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) AppColors.card(themeMode) else Color.Transparent)
                    .clickable { onTabSelected(index) }
                    .padding(vertical = 8.dp),
                color = if (selected) Color(0xFF165DFF) else AppColors.textSecondary(themeMode),
                fontSize = fontSize,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

@Composable
fun SmallActionIcon(icon: ImageVector, tint: Color, background: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
    }
}

@Composable
fun FontStepButton(label: String, themeMode: ThemeMode, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.soft(themeMode))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = AppColors.textPrimary(themeMode), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** A tool tile for the gradient batch-creation card: translucent white with white text. */
@Composable
fun ActionGridItem(label: String, modifier: Modifier = Modifier, action: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.18f))
            .clickable(onClick = action)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1)
    }
}

/** Previous/next bar: "第 n/m 页 · start-end / 共 total unit". */
@Composable
fun ChapterPager(
    pageNumber: Int,
    pageCount: Int,
    pageStart: Int,
    pageEnd: Int,
    totalLength: Int,
    themeMode: ThemeMode,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    unitLabel: String
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PagerStep("上一页", pageNumber > 1, themeMode, onPrevious)
        Text(
            "第 $pageNumber/$pageCount 页 · $pageStart-$pageEnd / 共 $totalLength $unitLabel",
            modifier = Modifier.weight(1f),
            color = AppColors.textSecondary(themeMode),
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
        PagerStep("下一页", pageNumber < pageCount, themeMode, onNext)
    }
}

/** The chapter-list call form, counted in chapters. */
@Composable
fun ChapterPager(
    currentPage: Int,
    totalPages: Int,
    startIndex: Int,
    endIndex: Int,
    total: Int,
    themeMode: ThemeMode,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) = ChapterPager(currentPage, totalPages, startIndex, endIndex, total, themeMode, onPrevious, onNext, "章")

@Composable
private fun PagerStep(label: String, enabled: Boolean, themeMode: ThemeMode, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.soft(themeMode))
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color(0xFF165DFF),
        fontSize = 12.sp
    )
}

/** Label of a dialog text button. */
@Composable
fun MenuText(value: String) {
    Text(value, fontSize = 15.sp)
}
