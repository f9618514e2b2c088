package com.fendatra.novel

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val CHAPTER_PAGE_SIZE = 20
private const val OUTLINE_PREVIEW_PAGE_CHARS = 1500
// The tabs item; paging scrolls back to it so the new page starts in view.
private const val CHAPTER_TABS_ITEM_INDEX = 1

/** Clamps the target to the page range, shows that page and scrolls the list back to the tabs. */
internal fun goToChapterPage(
    totalPages: Int,
    scope: CoroutineScope,
    chapterPage: MutableState<Int>,
    listState: LazyListState,
    targetPage: Int,
) {
    chapterPage.value = targetPage.coerceIn(0, (totalPages - 1).coerceAtLeast(0))
    scope.launch { listState.animateScrollToItem(CHAPTER_TABS_ITEM_INDEX) }
}

/** Splits the outline preview at line ends into pages; the line break between two pages is dropped. */
private fun outlinePreviewPages(text: String): List<String> {
    val pages = mutableListOf<String>()
    var page: StringBuilder? = null
    text.split('\n').forEach { line ->
        val current = page
        if (current == null) {
            page = StringBuilder(line)
        } else if (current.length + 1 + line.length > OUTLINE_PREVIEW_PAGE_CHARS) {
            pages += current.toString()
            page = StringBuilder(line)
        } else {
            current.append('\n').append(line)
        }
    }
    page?.let { pages += it.toString() }
    return pages
}

/** CHAPTER_LIST: a novel's batch tools, chapters, setting cards and outline preview. */
@Composable
fun ChapterListScreen(vm: AppViewModel, novel: Novel?) {
    if (novel == null) {
        Column(Modifier.fillMaxSize()) {
            HeaderBar("章节管理", true, { vm.backToMain() }, vm.themeMode, { vm.toggleTheme() })
            Box(Modifier.padding(16.dp)) { EmptyTabCard("作品不存在", "请返回作品库重新选择。", vm.themeMode) }
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val contentTab = remember { mutableStateOf(0) }
    val chapterPage = remember(novel.id) { mutableStateOf(0) }
    val previewPage = remember(novel.id) { mutableStateOf(0) }
    val pendingDelete = remember { mutableStateOf<Chapter?>(null) }
    val editorState = remember { mutableStateOf<ContentEditorState?>(null) }
    val stylePickerOpen = remember { mutableStateOf(false) }
    val fullScreenEdit = remember { mutableStateOf(false) }
    val newChapterAction = rememberChapterListNewChapterAction(vm, novel)

    // System back and swipe-back close an open overlay before leaving the screen.
    val backPreparation = LocalBackPreparation.current
    val prepareBack = rememberUpdatedState {
        when {
            editorState.value != null -> { editorState.value = null; false }
            stylePickerOpen.value -> { stylePickerOpen.value = false; false }
            pendingDelete.value != null -> { pendingDelete.value = null; false }
            else -> true
        }
    }
    DisposableEffect(backPreparation) {
        backPreparation.action = EditorScreenPrepareBackCheck(prepareBack)
        EditorScreenBackPreparationDisposable(backPreparation)
    }

    val chapters = novel.volumes.flatMap { it.chapters }.sortedBy { it.order }
    val chapterTotalPages = ((chapters.size + CHAPTER_PAGE_SIZE - 1) / CHAPTER_PAGE_SIZE).coerceAtLeast(1)
    val safeChapterPage = chapterPage.value.coerceIn(0, chapterTotalPages - 1)
    val pageChapters = chapters.subList(
        (safeChapterPage * CHAPTER_PAGE_SIZE).coerceAtMost(chapters.size),
        minOf(chapters.size, (safeChapterPage + 1) * CHAPTER_PAGE_SIZE),
    )
    val tabItems = listOf("章节目录", "作品设定", "大纲预览")

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            HeaderBar(novel.title, true, { vm.backToMain() }, vm.themeMode, { vm.toggleTheme() })
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { ChapterListCard(vm) }
                item { ChapterListTabs(vm, tabItems, contentTab) }
                when (contentTab.value) {
                    0 -> {
                        item { ChapterListSectionHeader(chapters, vm, novel, context)(this) }
                        if (chapters.isEmpty()) {
                            item { ChapterEmptyTab(vm)(this) }
                        } else {
                            val itemContent = ChapterItemContent(pageChapters, vm, novel, pendingDelete)
                            items(pageChapters.size, key = { ChapterIdSelector(pageChapters[it]) }) { index ->
                                itemContent(this, index)
                            }
                            if (chapterTotalPages > 1) {
                                item {
                                    ChapterListPagerItem(
                                        safeChapterPage, chapterTotalPages, CHAPTER_PAGE_SIZE, chapters, vm, scope, chapterPage, listState,
                                    )(this)
                                }
                            }
                        }
                    }
                    1 -> {
                        item { StoryIntroItem(novel.summary, vm, editorState) }
                        item { CharacterSettingItem(vm.characterSettingText(novel.id), vm, editorState) }
                        item { WorldviewSettingItem(vm.worldviewSettingText(novel.id), vm, editorState) }
                        item { StyleSettingItem(vm, vm.novelSettingContent(novel.id, OUTLINE_TYPE_STYLE_SETTING), editorState, stylePickerOpen) }
                    }
                    else -> {
                        val overallPreview = vm.buildOverallOutlinePreview(novel.id)
                        if (overallPreview.isBlank()) {
                            item { EmptyTabCard("暂无大纲", "补充作品设定或生成章节细纲后，这里会汇总全书大纲。", vm.themeMode) }
                        } else {
                            val previewPages = outlinePreviewPages(overallPreview)
                            val safePreviewPage = previewPage.value.coerceIn(0, previewPages.lastIndex)
                            item { ChapterPagerItem(previewPages, safePreviewPage, overallPreview, vm, previewPage) }
                            item { DetailTextCard("全书大纲", previewPages[safePreviewPage], vm.themeMode) }
                        }
                    }
                }
            }
        }
        FloatingActionButton(
            onClick = newChapterAction,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = Color(0xFF165DFF),
            contentColor = Color.White,
        ) {
            Icon(Icons.Default.Add, "新建章节")
        }

        val target = pendingDelete.value
        if (target != null) {
            AlertDialog(
                onDismissRequest = ChapterCancelDelete(pendingDelete),
                title = { Text("删除章节") },
                text = { Text("确定删除「${target.title}」吗？删除后无法恢复。") },
                confirmButton = {
                    TextButton(onClick = ChapterDeleteConfirm(vm, novel, target, context, pendingDelete)) {
                        Text("删除", color = Color(0xFFF53F3F))
                    }
                },
                dismissButton = {
                    TextButton(onClick = ChapterCancelDelete(pendingDelete)) { ChapterCancelButtonText(vm)(this) }
                },
                containerColor = AppColors.card(vm.themeMode),
            )
        }

        val editor = editorState.value
        if (editor != null) {
            ScreenOverlay(vm.themeMode, fullScreen = fullScreenEdit.value, onDismiss = { editorState.value = null }) {
                EditorCardContent(editor, vm, if (fullScreenEdit.value) 320.dp else 220.dp, fullScreenEdit, editorState, novel, context)
            }
        }

        if (stylePickerOpen.value) {
            ScreenOverlay(vm.themeMode, fullScreen = false, onDismiss = { stylePickerOpen.value = false }) {
                StyleTemplatePickerContent(vm, novel, stylePickerOpen)
            }
        }
    }
}

/**
 * A card over a dimmed screen, drawn inside the screen (not a window), so the root dialogs stay
 * above it. A tap on the dimmed part calls [onDismiss].
 */
@Composable
internal fun ScreenOverlay(
    themeMode: ThemeMode,
    fullScreen: Boolean,
    onDismiss: () -> Unit,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss)
            .padding(if (fullScreen) 0.dp else 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (fullScreen) Modifier.fillMaxSize() else Modifier.fillMaxHeight(0.8f))
                .clip(RoundedCornerShape(if (fullScreen) 0.dp else 20.dp))
                .background(AppColors.card(themeMode))
                .clickable(remember { MutableInteractionSource() }, null) {},
            content = content,
        )
    }
}

/** The style card's template list: a tap stores that template as the novel's style setting. */
@Composable
private fun StyleTemplatePickerContent(vm: AppViewModel, novel: Novel, stylePickerOpen: MutableState<Boolean>) {
    val context = LocalContext.current
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("一键套用文风模板", color = AppColors.textPrimary(vm.themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("选择后会覆盖当前文风设定。", color = AppColors.textTertiary(vm.themeMode), fontSize = 11.sp)
        WritingStyleCatalog.styles.forEach { style ->
            val template = WritingStyleCatalog.template(style).ifBlank { style }
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AppColors.soft(vm.themeMode))
                    .clickable {
                        vm.saveNovelSetting(novel.id, OUTLINE_TYPE_STYLE_SETTING, "文风设定", template)
                        stylePickerOpen.value = false
                        Toast.makeText(context, "文风设定已在本地更新", Toast.LENGTH_SHORT).show()
                    }
                    .padding(12.dp),
            ) {
                Text(style, color = AppColors.textPrimary(vm.themeMode), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(template, color = AppColors.textTertiary(vm.themeMode), fontSize = 11.sp, maxLines = 2)
            }
        }
        SecondaryButton("取消", vm.themeMode, Modifier.fillMaxWidth()) { stylePickerOpen.value = false }
    }
}
