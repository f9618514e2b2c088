/*
 * Shared header composables, each coloured through AppColors for the current ThemeMode. They are a
 * top bar with back and theme buttons, a plain section title, a list title with a count and a
 * create chip, and a modal bottom sheet that opens at full height. Every action is a callback from
 * the caller, and none of them holds state apart from the sheet state that OverlayBottomSheet
 * remembers.
 */
package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Screen title bar: optional back arrow, centred title, theme toggle. */
@Composable
fun HeaderBar(title: String, showBack: Boolean, onBack: () -> Unit, themeMode: ThemeMode, onToggleTheme: () -> Unit) {
    // The bar has a fixed height of 52dp and centres every child vertically, so the icons and the
    // single title line sit on one axis.
    Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
        if (showBack) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = AppColors.textPrimary(themeMode))
            }
        } else {
            // When there is no back arrow, this 48dp gap fills the left slot, so the title does
            // not start at the very edge and stays close to centre against the theme button on the
            // right.
            Spacer(Modifier.width(48.dp))
        }
        // weight(1f) gives the title all the width left after the two side slots, and
        // TextAlign.Center then centres the text within that width.
        Text(
            title,
            Modifier.weight(1f),
            color = AppColors.textPrimary(themeMode),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        IconButton(onClick = onToggleTheme) {
            // The icon shows the mode a tap switches to: the light-mode icon in DARK, and the
            // dark-mode icon in any other mode.
            Icon(
                if (themeMode == ThemeMode.DARK) Icons.Default.LightMode else Icons.Default.DarkMode,
                "切换主题",
                tint = AppColors.textPrimary(themeMode)
            )
        }
    }
}

/** Section title with an optional one-line subtitle. */
@Composable
fun SectionHeader(title: String, subtitle: String, themeMode: ThemeMode) {
    Column {
        Text(title, color = AppColors.textPrimary(themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // isNotBlank skips both the 2dp gap and the subtitle for empty or whitespace-only text, so
        // StatsBoard's "" leaves only the title.
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = AppColors.textTertiary(themeMode), fontSize = 11.sp)
        }
    }
}

/** List section title with its item count and a "新建" action on the right. */
@Composable
fun ManageSectionHeader(title: String, count: Int, themeMode: ThemeMode, action: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = AppColors.textPrimary(themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(6.dp))
        Text("$count", color = AppColors.textTertiary(themeMode), fontSize = 12.sp)
        // This weighted spacer takes all the free width and pushes the create chip to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // Modifier order matters here. clip comes before background and clickable, so both the
        // tint and the ripple follow the rounded shape. padding comes last, so the whole padded
        // chip is the tap target.
        Row(
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF165DFF).copy(alpha = 0.12f))
                .clickable(onClick = action)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There is no content description because the "新建" text beside the icon already labels
            // the action.
            Icon(Icons.Default.Add, null, Modifier.size(14.dp), tint = Color(0xFF165DFF))
            Spacer(Modifier.width(2.dp))
            Text("新建", color = Color(0xFF165DFF), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Modal sheet from the bottom edge. It adds no window insets of its own: callers end their content
 * with a navigation-bar spacer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OverlayBottomSheet(themeMode: ThemeMode, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight to full height with no half-open stop.
    // The remembered state survives recomposition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppColors.surface(themeMode),
        contentWindowInsets = { WindowInsets(0) },
        content = content
    )
}
