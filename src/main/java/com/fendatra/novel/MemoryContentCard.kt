/*
 * Draws the memory text, either the log or an archive entry, as small secondary-colored text
 * inside a column. The ScrollState comes from the caller, so the scroll position is kept across
 * recompositions.
 */
package com.fendatra.novel

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Lambda

internal class MemoryContentCard(
    private val vm: AppViewModel,
    private val memoryContentScroll: ScrollState,
    private val displayText: String
) : Lambda<Unit>(3) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
                // Modifier order matters here. heightIn comes before verticalScroll, so the
                // viewport is capped at 380dp and longer text scrolls inside it. Padding comes
                // after the scroll, so it belongs to the scrolled content.
                Text(
                    text = displayText,
                    color = AppColors.textSecondary(vm.themeMode),
                    fontSize = 11.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(memoryContentScroll)
                        .padding(14.dp)
                )
    }
}
