/*
 * Reusable Compose cards for the app's screens: text blocks, work setting and chapter cards,
 * export choices, quick actions, tool tiles, profile metrics, empty states and list rows. Most
 * cards take a ThemeMode and ask AppColors for their background and text colours, so one call
 * renders correctly in each theme; caller-given accents, a tool's style and a few fixed literals
 * supply the remaining colours. No card keeps state except the scroll position of
 * ReadonlyScrollableCard, and every tap goes back through the caller's lambdas. The three
 * DetailContentCard overloads are told apart by their parameter types, and the style-setting form
 * simply forwards to the setting card.
 */
package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Titled text block on a soft card. Callers name the title colour `accent` or `accentColor`. */
@Composable
fun DetailTextCard(
    title: String,
    value: String,
    themeMode: ThemeMode,
    modifier: Modifier = Modifier,
    accent: Color = AppColors.textPrimary(themeMode),
    accentColor: Color = accent
) {
    // Clip comes before background so the fill is rounded. Padding comes after background so the
    // 12dp inset sits inside the coloured area; reordering these modifiers changes both.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.soft(themeMode))
            .padding(12.dp)
    ) {
        // A blank title (empty or only spaces) drops both the title and its 6dp gap, so the value
        // starts at the top of the block.
        if (title.isNotBlank()) {
            // Only accentColor is read here. The accent parameter matters only as accentColor's
            // default, so a caller may pass either name; when both are given, accentColor wins.
            Text(title, color = accentColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
        }
        Text(value, color = AppColors.textPrimary(themeMode), fontSize = 12.sp, lineHeight = 20.sp)
    }
}

/**
 * Setting card of a work (story intro, characters, world, style): title, summary, edit icon in
 * the accent colour, the text itself, and an optional secondary text action.
 */
@Composable
fun DetailContentCard(
    title: String,
    summary: String,
    content: String,
    themeMode: ThemeMode,
    accent: Color,
    fontSize: Int,
    onEdit: () -> Unit,
    secondaryText: String? = null,
    onSecondary: () -> Unit = {}
) {
    // The container colour comes from the theme, while the accent parameter only colours the bar,
    // the edit icon and the secondary chip.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(themeMode))
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 4x16dp accent bar marks the card. Clipping before background rounds its 2dp
                // corners.
                Box(Modifier.size(width = 4.dp, height = 16.dp).clip(RoundedCornerShape(2.dp)).background(accent))
                Spacer(Modifier.width(8.dp))
                // The weight takes all remaining width, which keeps the edit icon pinned to the
                // right edge however long the title is.
                Column(Modifier.weight(1f)) {
                    Text(title, color = AppColors.textPrimary(themeMode), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(summary, color = AppColors.textTertiary(themeMode), fontSize = 10.sp)
                }
                // Only the 20dp icon is clickable, not the whole card, so onEdit fires from the
                // icon alone; the string is its content description.
                Icon(Icons.Default.Edit, "编辑", Modifier.size(20.dp).clickable(onClick = onEdit), tint = accent)
            }
            // A null secondaryText hides both the chip and its 10dp spacer. An empty string still
            // draws a small padded chip.
            if (secondaryText != null) {
                Spacer(Modifier.height(10.dp))
                // Clip, then background, then clickable makes the tap ripple follow the rounded
                // chip. Padding comes after clickable, so the 10x5dp inset is part of the touch
                // target.
                Text(
                    secondaryText,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(accent.copy(alpha = 0.12f))
                        .clickable(onClick = onSecondary)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(10.dp))
            // The line height scales with the size, 1.6 times: for example, fontSize 15 gives 15sp
            // text on 24sp lines.
            Text(content, color = AppColors.textSecondary(themeMode), fontSize = fontSize.sp, lineHeight = (fontSize * 1.6f).sp)
        }
    }
}

/** The style-setting call form (`subtitle`, `theme`, `menuIconTint`). */
@Composable
fun DetailContentCard(
    title: String,
    subtitle: String,
    theme: ThemeMode,
    menuIconTint: Color,
    content: String,
    fontSize: Int,
    onEdit: () -> Unit,
    secondaryText: String,
    onSecondary: () -> Unit
) = DetailContentCard(title, subtitle, content, theme, menuIconTint, fontSize, onEdit, secondaryText, onSecondary)

/**
 * Chapter row: tag bar, title and counts; a tap opens it, the icons run AI fix and delete.
 */
@Composable
fun DetailContentCard(
    title: String,
    supporting: String,
    themeMode: ThemeMode,
    tagColor: Color,
    onPrimary: () -> Unit,
    onDelete: () -> Unit,
    onAiFix: () -> Unit
) {
    // The whole card opens the chapter through onPrimary. The icons have their own clickable
    // modifiers, so a tap on them runs their action and does not open the chapter.
    Card(
        onClick = onPrimary,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(themeMode))
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The bar is 32dp tall, twice the setting card's, so it spans both the title line and
            // the counts line.
            Box(Modifier.size(width = 4.dp, height = 32.dp).clip(RoundedCornerShape(2.dp)).background(tagColor))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Keeping the title to one ellipsized line stops a long title from pushing the two
                // icons out of the row.
                Text(title, color = AppColors.textPrimary(themeMode), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                Text(supporting, color = AppColors.textTertiary(themeMode), fontSize = 10.sp)
            }
            // The tint is a fixed literal, not a theme colour, so this icon looks the same in
            // every ThemeMode; ExportOptionCard uses the same value.
            Icon(Icons.Default.AutoFixHigh, "AI 修改", Modifier.padding(start = 8.dp).size(20.dp).clickable(onClick = onAiFix), tint = Color(0xFF165DFF))
            // Padding sits before size, so the slot is 32dp wide with a 20dp icon. Clickable comes
            // after size, so the 12dp gap is not a tap target.
            Icon(Icons.Default.Delete, "删除", Modifier.padding(start = 12.dp).size(20.dp).clickable(onClick = onDelete), tint = AppColors.textTertiary(themeMode))
        }
    }
}

/** Read-only text in a fixed-height card that scrolls inside. */
@Composable
fun ReadonlyScrollableCard(text: String, themeMode: ThemeMode, height: Dp) {
    // The Box has a fixed height, and verticalScroll sits after clip and background, so the
    // rounded fill stays still while the text scrolls. Padding after the scroll becomes part of
    // the scrolled content, which keeps the 12dp inset at both ends of the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.soft(themeMode))
            .verticalScroll(rememberScrollState())
            .padding(12.dp)
    ) {
        Text(text, color = AppColors.textSecondary(themeMode), fontSize = 12.sp, lineHeight = 20.sp)
    }
}

/**
 * A selectable export choice. When chosen, its background tint, border and title switch to the
 * accent. When disabled, it fades to 40% opacity and ignores taps, and chosen and disabled can be
 * true together.
 */
@Composable
fun ExportOptionCard(
    title: String,
    description: String,
    chosen: Boolean,
    enabled: Boolean,
    themeMode: ThemeMode,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val accent = Color(0xFF165DFF)
    Column(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (chosen) accent.copy(alpha = 0.08f) else AppColors.soft(themeMode))
            .border(1.dp, if (chosen) accent else AppColors.divider(themeMode), RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = if (chosen) accent else AppColors.textPrimary(themeMode), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(description, color = AppColors.textTertiary(themeMode), fontSize = 10.sp, textAlign = TextAlign.Center)
    }
}

/**
 * A full-card tap target: an icon square tinted from one colour, a title and subtitle, and a
 * trailing chevron.
 */
@Composable
fun QuickActionCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    color: Color,
    themeMode: ThemeMode,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(themeMode))
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A single caller colour serves twice: at 12% alpha for the 44dp rounded square, and
            // at full strength for the icon tint.
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has a null content description because the title text beside it carries
                // the meaning.
                Icon(icon, null, Modifier.size(24.dp), tint = color)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = AppColors.textPrimary(themeMode), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = AppColors.textTertiary(themeMode), fontSize = 11.sp)
            }
            // The AutoMirrored chevron flips in right-to-left layouts. Here too the description is
            // null because the row itself is the action.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = AppColors.textTertiary(themeMode))
        }
    }
}

/** Workbench tile of one creative tool, drawn from its style. */
@Composable
internal fun CreativeToolCard(style: CreativeToolStyle, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Every colour and text in the tile comes from the style, not from a ThemeMode, so the tile
    // looks the same in all theme modes. The gradients use the linearGradient default direction,
    // corner to corner.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(style.cardStart, style.cardEnd)))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 36dp circle shows the style's iconText in white over the icon gradient. Clipping
        // before background makes the gradient round.
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(Brush.linearGradient(listOf(style.iconStart, style.iconEnd))),
            contentAlignment = Alignment.Center
        ) {
            Text(style.iconText, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(style.title, color = style.titleColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            // The subtitle uses a fixed grey literal and one ellipsized line, so the tile keeps a
            // two-line height.
            Text(style.subtitle, color = Color(0xFF86909C), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The value sits above its label, both centred. The value is limited to one line and is clipped,
 * without an ellipsis, when it does not fit the card's width.
 */
@Composable
fun ProfileMetric(label: String, value: String, color: Color, themeMode: ThemeMode, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(themeMode))
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            Text(label, color = AppColors.textTertiary(themeMode), fontSize = 10.sp)
        }
    }
}

/**
 * A centred title and body with 28dp of vertical padding and no tap action, shown where a tab has
 * nothing to list.
 */
@Composable
fun EmptyTabCard(title: String, body: String, themeMode: ThemeMode) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(themeMode))
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 28.dp, horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = AppColors.textPrimary(themeMode), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(body, color = AppColors.textTertiary(themeMode), fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * The whole card is the tap target. The row spaces the title, subtitle and chevron 8dp apart.
 */
@Composable
fun ListTileCard(title: String, subtitle: String, themeMode: ThemeMode, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(themeMode))
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the title takes weight and ellipsizes, so the subtitle and chevron always keep
            // their full width at the right.
            Text(title, Modifier.weight(1f), color = AppColors.textPrimary(themeMode), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = AppColors.textTertiary(themeMode), fontSize = 11.sp)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = AppColors.textTertiary(themeMode))
        }
    }
}
