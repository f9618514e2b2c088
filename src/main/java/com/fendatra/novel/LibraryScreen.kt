/*
 * Builds the library tab as one LazyColumn: a header, a four-way segmented switch, and then the
 * list for the chosen section. The selected section and the works status filter live in local
 * remembered state, so they reset whenever the tab leaves composition. Works are filtered by
 * NovelStatus and rendered through LibraryNovelItem; characters, outlines and inspirations come
 * straight from the view model lists. Outlines and inspirations share one text card, which shows a
 * delete icon only when given a callback. The novel card guards deletion behind a confirmation
 * dialog that it owns.
 */
package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Library tab: works (with a status filter), characters, outlines and inspirations. */
@Composable
fun LibraryScreen(vm: AppViewModel) {
    // Kept in composition rather than the view model, so leaving the library tab and coming back
    // starts again at works with no filter.
    var tab by remember { mutableStateOf(LibraryTab.WORKS) }
    var filter by remember { mutableStateOf(WorksFilter.ALL) }
    val theme = vm.themeMode
    LazyColumn(
        Modifier.fillMaxSize().background(AppColors.background(theme)),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { HeaderBar("创作库", false, NoOpAction, theme, vm::toggleTheme) }
        item {
            // Index and enum are mapped by position: the four labels must stay in the same order
            // as LibraryTab's entries, or a tap would select the wrong section.
            SegmentedTabs(
                tabs = listOf("作品", "角色", "大纲", "灵感"),
                selectedIndex = tab.ordinal,
                onTabSelected = { tab = LibraryTab.entries[it] },
                themeMode = theme
            )
        }
        when (tab) {
            LibraryTab.WORKS -> {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a chip replaces the filter; the works list below is recomputed
                        // from vm.novels on the next composition.
                        listOf(WorksFilter.ALL to "全部", WorksFilter.SERIALIZING to "连载中", WorksFilter.COMPLETED to "已完结", WorksFilter.DRAFT to "草稿")
                            .forEach { (value, label) -> FilterChip(label, filter == value, theme) { filter = value } }
                    }
                }
                // Each filter other than ALL keeps only works whose status matches it; for
                // example, COMPLETED applied to two serialising works and one completed work
                // leaves one.
                val works = vm.novels.filter {
                    when (filter) {
                        WorksFilter.ALL -> true
                        WorksFilter.SERIALIZING -> it.status == NovelStatus.SERIALIZING
                        WorksFilter.COMPLETED -> it.status == NovelStatus.COMPLETED
                        WorksFilter.DRAFT -> it.status == NovelStatus.DRAFT
                    }
                }
                // With no works, items adds nothing, so only this card shows.
                if (works.isEmpty()) item { EmptyTabCard("暂无作品", "在工作台点击「小说写作」开始创作", theme) }
                // Keys must be unique, because LazyColumn rejects duplicate keys and two novels
                // sharing an id would crash the list. Keying by id also keeps per-item state with
                // its work when the filter changes the list.
                items(works, key = { it.id }) { novel -> LibraryNovelItem(vm, novel) }
            }
            LibraryTab.CHARACTERS -> {
                if (vm.characters.isEmpty()) item { EmptyTabCard("暂无角色", "", theme) }
                // Characters are listed with no delete action on their cards.
                items(vm.characters, key = { it.id }) { card -> LibraryCharacterCard(vm, card) }
            }
            LibraryTab.OUTLINES -> {
                if (vm.outlines.isEmpty()) item { EmptyTabCard("暂无大纲", "", theme) }
                // Outlines get a delete callback, so their card shows the bin.
                items(vm.outlines, key = { it.id }) { outline ->
                    LibraryTextCard(vm, outline.title, outline.content, outline.tags, outline.updatedAt, DeleteOutlineAction(vm, outline))
                }
            }
            LibraryTab.INSPIRATIONS -> {
                if (vm.inspirations.isEmpty()) item { EmptyTabCard("暂无灵感", "", theme) }
                // Inspirations pass null for deletion, so no bin appears; the category is placed
                // before the tags, so it is the first hashtag.
                items(vm.inspirations, key = { it.id }) { snippet ->
                    LibraryTextCard(vm, snippet.title, snippet.content, listOf(snippet.category) + snippet.tags, snippet.createdAt, null)
                }
            }
        }
    }
}

/** A work in the library: a tap opens its chapter list; the bin asks before deleting. */
@Composable
fun LibraryNovelCard(vm: AppViewModel, novel: Novel) {
    val theme = vm.themeMode
    // Per-card flag, so each card owns its own confirmation dialog.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    Card(
        onClick = OpenChapterListAction(vm, novel),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(theme))
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(width = 48.dp, height = 64.dp).clip(RoundedCornerShape(8.dp)).background(novel.cover.brush()),
                contentAlignment = Alignment.Center
            ) {
                // The cover shows up to the first two characters of the title; a one-character
                // title shows just that character.
                Text(novel.title.take(2), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(novel.title, color = AppColors.textPrimary(theme), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(2.dp))
                // This when has no else branch, so adding a NovelStatus value stops compilation
                // here until it gets a label.
                val status = when (novel.status) {
                    NovelStatus.SERIALIZING -> "连载中"
                    NovelStatus.COMPLETED -> "已完结"
                    NovelStatus.DRAFT -> "草稿"
                }
                // For example, genre 玄幻, status SERIALIZING and 12000 words read as "玄幻 · 连载中 ·
                // 12000字".
                Text("${novel.genre} · $status · ${novel.totalWords}字", color = AppColors.textTertiary(theme), fontSize = 11.sp)
                Spacer(Modifier.height(2.dp))
                Text("更新于 ${novel.updatedAt}", color = AppColors.textTertiary(theme), fontSize = 10.sp)
            }
            Icon(
                Icons.Default.Delete,
                "删除作品",
                Modifier.size(20.dp).clickable { showDeleteConfirm.value = true },
                tint = AppColors.textTertiary(theme)
            )
        }
    }
    // The dialog sits outside the Card and is composed only while the flag is true; dismissing it
    // by tapping outside also runs hide.
    if (showDeleteConfirm.value) {
        val hide = LibraryNovelCardHideDeleteConfirm(showDeleteConfirm)
        val delete = DeleteNovelAction(vm, novel)
        AlertDialog(
            onDismissRequest = hide,
            title = { Text("删除作品") },
            text = { Text("确定删除《${novel.title}》吗？删除后无法恢复。") },
            confirmButton = {
                TextButton({ delete(); hide() }) { Text("删除", color = Color(0xFFF53F3F)) }
            },
            dismissButton = {
                TextButton(hide) { with(LibraryNovelCardCancelText(vm)) { invoke() } }
            },
            containerColor = AppColors.card(theme)
        )
    }
}

/**
 * Character entry with an initial avatar, name and role, optional novel title, identity,
 * personality and an optional quote; it has no click or delete action.
 */
@Composable
private fun LibraryCharacterCard(vm: AppViewModel, card: CharacterCard) {
    val theme = vm.themeMode
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(theme))
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(card.avatarColor), contentAlignment = Alignment.Center) {
                // take(1) shows the first character; an empty name leaves the avatar blank.
                Text(card.name.take(1), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${card.name} · ${card.role}", color = AppColors.textPrimary(theme), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // isNullOrBlank also smart-casts novelTitle to non-null for the Text call.
                if (!card.novelTitle.isNullOrBlank()) {
                    Text(card.novelTitle, color = AppColors.textTertiary(theme), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(4.dp))
                Text(card.identity, color = AppColors.textSecondary(theme), fontSize = 12.sp)
                Text(card.personality, color = AppColors.textSecondary(theme), fontSize = 12.sp)
                // Blank quotes are skipped entirely; others are wrapped in corner brackets.
                if (card.quote.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text("「${card.quote}」", color = AppColors.textTertiary(theme), fontSize = 11.sp)
                }
            }
        }
    }
}

/** Outline or inspiration: title, text, tags and date, with a bin when [onDelete] is given. */
@Composable
private fun LibraryTextCard(vm: AppViewModel, title: String, content: String, tags: List<String>, date: String, onDelete: (() -> Unit)?) {
    val theme = vm.themeMode
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.card(theme))
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = AppColors.textPrimary(theme), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Without a callback no bin is composed, which is how inspirations stay read-only
                // here.
                if (onDelete != null) {
                    Icon(Icons.Default.Delete, "删除", Modifier.size(20.dp).clickable(onClick = onDelete), tint = AppColors.textTertiary(theme))
                }
            }
            Spacer(Modifier.height(6.dp))
            // Content is cut at four lines with an ellipsis, and the card has no click to show the
            // rest.
            Text(content, color = AppColors.textSecondary(theme), fontSize = 12.sp, lineHeight = 19.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            // Tags become hashtags and the date is appended last, joined by two spaces: tags
            // [mystery, twist] with date d give "#mystery  #twist  d"; with no tags, only the date
            // shows.
            Text((tags.map { "#$it" } + date).joinToString("  "), color = AppColors.textTertiary(theme), fontSize = 10.sp)
        }
    }
}
