/*
 * Builds the workbench tab as one LazyColumn over AppViewModel state. In order it holds a header
 * bar, three section objects rendered through their Content() extensions, a bookstore sample list
 * and the AI chat panel. Taps flow back to the view model, which toggles the theme or opens a
 * novel's detail by id.
 */
package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Workbench tab: quick entry, creative tools, writing stats, bookstore samples and the AI assistant. */
@Composable
fun WorkbenchScreen(vm: AppViewModel) {
    // The three section objects are obtained once per composition of the screen, outside the
    // list's item lambdas. Each item below then calls Content() with one of them as receiver.
    val quickActions = QuickActionsItem(vm)
    val creativeTools = CreativeToolsItem(vm)
    val statsBoard = StatsBoardItem(vm)
    // There is no top content padding, so the list begins with the header bar's own 52dp row.
    // spacedBy puts 16dp between every pair of items, including consecutive bookstore cards.
    LazyColumn(
        Modifier.fillMaxSize().background(AppColors.background(vm.themeMode)),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // showBack is false, so the NoOpAction passed as onBack is never invoked and a 48dp gap
        // takes the arrow's place.
        item { HeaderBar("大作家AI写小说", false, NoOpAction, vm.themeMode, vm::toggleTheme) }
        item { with(quickActions) { Content() } }
        item { with(creativeTools) { Content() } }
        item { with(statsBoard) { Content() } }
        item { SectionHeader("书城精选", "热门作品免费试读", vm.themeMode) }
        // Book ids serve as item keys, so they must be unique within bookstoreItems, because a
        // lazy list rejects a repeated key. The keys also keep each card tied to its book when the
        // list changes order.
        items(vm.bookstoreItems, key = { it.id }) { book -> BookstoreCard(vm, book) }
        item { AIChatPanel(vm) }
    }
}

/** The writing stats the view model keeps: today's words, the streak and AI generations. */
@Composable
fun StatsBoard(vm: AppViewModel) {
    Column {
        SectionHeader("创作数据", "", vm.themeMode)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each metric has weight 1f, so the three share the row equally after the two 8dp
            // gaps.
            ProfileMetric("今日码字", vm.todayWrittenWords.toString(), Color(0xFF165DFF), vm.themeMode, Modifier.weight(1f))
            // The streak and generation counts get their unit suffix here. For example, 5 becomes
            // "5天" and 12 becomes "12次".
            ProfileMetric("连续码字", "${vm.currentStreakDays}天", Color(0xFFFF7D00), vm.themeMode, Modifier.weight(1f))
            ProfileMetric("AI 生成", "${vm.profile.aiGenerationsCount}次", Color(0xFF7B61FF), vm.themeMode, Modifier.weight(1f))
        }
    }
}

/** One bookstore sample; a tap opens its detail. */
@Composable
private fun BookstoreCard(vm: AppViewModel, book: BookstoreItem) {
    Card(
        onClick = { vm.openNovelDetail(book.id) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(vm.themeMode))
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The cover is a 52x70dp box painted with the book's cover brush and shows the first
            // two characters of the title. take(2) returns the whole title when it is shorter than
            // that.
            Box(
                Modifier.size(width = 52.dp, height = 70.dp).clip(RoundedCornerShape(8.dp)).background(book.cover.brush()),
                contentAlignment = Alignment.Center
            ) {
                Text(book.title.take(2), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(book.title, color = AppColors.textPrimary(vm.themeMode), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(2.dp))
                // Author, genre and rating are joined by middle dots, with "分" after the rating;
                // for example, a rating of 4.8 ends the line with "4.8分". This line has no
                // maxLines and can wrap, unlike the title and summary above and below it, which
                // are cut to one and two lines with an ellipsis.
                Text("${book.author} · ${book.genre} · ${book.rating}分", color = AppColors.textTertiary(vm.themeMode), fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                Text(book.summary, color = AppColors.textSecondary(vm.themeMode), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
