/*
 * Edits one chapter: its title, its body text and three outline drafts (summary, detail outline,
 * ending hook), with a swipe to the neighbouring chapters, a draggable AI button and three
 * overlays. EditorScreen handles a missing novel or chapter and keys the content by chapter id, so
 * every remembered draft starts from that chapter's stored data. Edits stay in local state until
 * saveChapter writes them to the view model, which happens through the save button, through back
 * and before a swipe opens another chapter. Back runs prepareBack, installed on
 * LocalBackPreparation, which closes one open overlay per press and saves only when none is open.
 */
package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/** Paper colours of the editor; null keeps the theme's background. */
private val editorPapers: List<Pair<String, Color?>> = listOf(
    "默认" to null,
    "米黄" to Color(0xFFF6F0E1),
    "护眼绿" to Color(0xFFE3EDCD),
    "浅灰" to Color(0xFFEDEEF0),
    "淡粉" to Color(0xFFFBEDEC),
)

/** Saves the summary, outline and hook tabs into the chapter's outline material when they changed. */
private fun saveChapterOutline(vm: AppViewModel, novel: Novel, chapter: Chapter, summary: String, detail: String, hook: String) {
    // The stored outline is parsed again here, so the comparison is made against what the view
    // model holds now, not against the drafts' starting values.
    val current = vm.parseChapterOutlineByOrder(novel.id, chapter.order)
    // Writing happens only when at least one of the three texts differs; an unchanged outline
    // causes no upsert and no hook sync.
    if (current.summary == summary && current.detailOutline == detail && current.endingHook == hook) return
    // Finds the existing chapter outline material of this novel whose title matches the chapter's
    // order; null when there is none, and that null is passed on to the upsert.
    val existing = vm.outlines.firstOrNull {
        it.novelId == novel.id && it.type == "chapter_outline" && vm.matchesChapterOrder(it.title, chapter.order)
    }
    vm.upsertChapterOutlineMaterial(novel, current.copy(summary = summary, detailOutline = detail, endingHook = hook), existing)
    // Hooks are synced only after the upsert, so the novel's hooks outline reads the new ending
    // hook.
    vm.syncNovelHooksOutline(novel)
}

/** EDITOR: one chapter's body and its summary/outline/hook tabs. */
@Composable
fun EditorScreen(vm: AppViewModel, novel: Novel?, chapter: Chapter?) {
    // A missing novel or chapter gets a header and an empty card instead of the editor; back from
    // here goes straight to main with no save, since there is nothing to save.
    if (novel == null || chapter == null) {
        Column(Modifier.fillMaxSize()) {
            HeaderBar("章节编辑", true, { vm.backToMain() }, vm.themeMode, { vm.toggleTheme() })
            Box(Modifier.padding(16.dp)) { EmptyTabCard("章节不存在", "请返回章节列表重新选择。", vm.themeMode) }
        }
        return
    }
    // Every draft belongs to one chapter: moving to another chapter starts from its stored text.
    key(chapter.id) { EditorScreenContent(vm, novel, chapter) }
}

@Composable
private fun EditorScreenContent(vm: AppViewModel, novel: Novel, chapter: Chapter) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Everything remembered below lives inside key(chapter.id), so opening a different chapter
    // drops these states and reads them fresh from that chapter.
    val title = remember { mutableStateOf(chapter.title) }
    val editorValue = remember { mutableStateOf(TextFieldValue(chapter.content)) }
    // The parsed outline is read only once per chapter, to seed the three drafts; later changes to
    // the stored outline do not reach drafts that are already open.
    val storedOutline = remember { vm.parseChapterOutlineByOrder(novel.id, chapter.order) }
    val summaryDraft = remember { mutableStateOf(storedOutline.summary) }
    val outlineDraft = remember { mutableStateOf(storedOutline.detailOutline) }
    val hookDraft = remember { mutableStateOf(storedOutline.endingHook) }
    val editorTab = remember { mutableIntStateOf(0) }
    val paperMode = remember { mutableIntStateOf(0) }
    val paperSelectedAt = remember { mutableIntStateOf(0) }
    val showPaperPicker = remember { mutableStateOf(false) }
    val showAiAssistantDialog = remember { mutableStateOf(false) }
    val aiRewriteRequirement = remember { mutableStateOf("") }
    val rewriteDialogRequirement = remember { mutableStateOf("") }
    val chapterGenerating = remember { mutableStateOf(false) }
    val generatedPreview = remember { mutableStateOf("") }
    val generationPhase = remember { mutableStateOf("") }
    // Holds the job of a running chapter generation so the stop button can cancel it; null when
    // nothing has been started.
    val generateJob = remember { mutableStateOf<Job?>(null) }
    val compareOriginal = remember { mutableStateOf("") }
    val compareResult = remember { mutableStateOf<String?>(null) }
    val compareRange = remember { mutableStateOf(TextRange.Zero) }
    val selectionRewriting = remember { mutableStateOf(false) }
    val chapterSwipeOffset = remember { mutableFloatStateOf(0f) }
    val chapterSwipeWidth = remember { mutableFloatStateOf(0f) }
    val chapterSwipeSettling = remember { mutableStateOf(false) }
    // Null means the ball has not been dragged yet and sits at its default position, which is
    // worked out again from the container size.
    val floatingBallOffset = remember { mutableStateOf<Offset?>(null) }
    val floatingBallDragging = remember { mutableStateOf(false) }
    val floatingBallContainerSize = remember { mutableStateOf(IntSize.Zero) }

    // Chapters from all volumes are flattened and sorted by order, so neighbours can lie in
    // different volumes.
    val chapters = novel.volumes.flatMap { it.chapters }.sortedBy { it.order }
    val index = chapters.indexOfFirst { it.id == chapter.id }
    // When this chapter is not found, index is -1 and getOrNull(-2) gives null. Without the guard
    // on the next line, getOrNull(0) would offer the first chapter as the next one.
    val previousChapter = chapters.getOrNull(index - 1)
    val nextChapter = if (index >= 0) chapters.getOrNull(index + 1) else null

    // Body and title are saved first, then the outline, which writes only if its drafts changed.
    fun saveChapter() {
        vm.updateChapterContent(novel.id, chapter.id, title.value, editorValue.value.text)
        saveChapterOutline(vm, novel, chapter, summaryDraft.value, outlineDraft.value, hookDraft.value)
    }

    // Back first closes an open overlay; otherwise the drafts are saved (not while AI is writing
    // into the editor) and the screen may be left.
    val prepareBack = rememberUpdatedState {
        // Overlays close in a fixed order, one per back press, and each returns false so the
        // screen stays open. Only when none is open are the drafts saved and true returned.
        when {
            compareResult.value != null -> { compareResult.value = null; false }
            showAiAssistantDialog.value -> { showAiAssistantDialog.value = false; false }
            showPaperPicker.value -> { showPaperPicker.value = false; false }
            else -> {
                // While AI is writing into the editor the body is not saved, but true is still
                // returned, so back leaves the screen anyway.
                if (!chapterGenerating.value) saveChapter()
                true
            }
        }
    }
    val backPreparation = LocalBackPreparation.current
    // prepareBack is a State, so the action installed here always runs the latest lambda with the
    // current drafts, without reinstalling on every recomposition. The effect is set up again only
    // if the provided holder changes.
    DisposableEffect(backPreparation) {
        backPreparation.action = EditorScreenPrepareBackCheck(prepareBack)
        EditorScreenBackPreparationDisposable(backPreparation)
    }

    // A swipe to the left opens the next chapter, to the right the previous one.
    val onChapterSwipe = rememberUpdatedState<(Float) -> Unit> { distance ->
        val target = if (distance < 0f) nextChapter else previousChapter
        // The current chapter is saved before the editor switches, because the key(chapter.id)
        // reset would otherwise lose unsaved drafts.
        if (target != null) {
            saveChapter()
            vm.openEditor(novel.id, target.id)
        }
    }
    val finishSwipe = rememberUpdatedState<(Boolean) -> Unit> { commitRequested ->
        val distance = chapterSwipeOffset.floatValue
        // The offset's sign picks the side: negative (content moved left) targets the next
        // chapter, positive the previous one.
        val target = if (distance < 0f) nextChapter else previousChapter
        // A quarter of the width is needed, and a neighbour on that side.
        val commit = commitRequested && target != null && !chapterGenerating.value &&
            abs(distance) >= chapterSwipeWidth.floatValue * 0.25f
        // Settling is set to true before the coroutine starts, so drag handling that reads this
        // flag sees it straight away.
        chapterSwipeSettling.value = true
        scope.launch {
            finishChapterSwipe(commit, distance, chapterSwipeWidth, chapterSwipeOffset, onChapterSwipe, chapterSwipeSettling)
        }
    }

    // A picked paper closes the picker shortly after, so the choice is seen first.
    LaunchedEffect(paperSelectedAt.intValue) {
        // The starting value of 0 is skipped, so entering the screen closes nothing. A new value
        // restarts the effect and cancels a pending delay, so only the last pick closes the
        // picker, 180 ms later.
        if (paperSelectedAt.intValue > 0) {
            delay(180)
            showPaperPicker.value = false
        }
    }

    fun startSelectionRewrite(action: String) {
        val selection = editorValue.value.selection
        // Nothing happens for an empty selection or while a rewrite is running, so only one
        // request is in flight at a time.
        if (selection.collapsed || selectionRewriting.value) return
        // The normalized range is stored because a selection made backwards has start greater than
        // end; min and max always give a valid substring.
        val range = TextRange(selection.min, selection.max)
        val selectedText = editorValue.value.text.substring(range.min, range.max)
        // The original text and its range are kept so that the compare overlay can show the
        // original beside the result and apply it to the same span.
        compareOriginal.value = selectedText
        compareRange.value = range
        selectionRewriting.value = true
        scope.launch {
            try {
                // Any action string other than polish and condense is sent as an expand request.
                when (action) {
                    "polish" -> polishSelection(vm, selectedText, compareResult)
                    "condense" -> condenseSelection(vm, selectedText, compareResult)
                    else -> requestExpandComparison(vm, selectedText, compareResult)
                }
            } finally {
                // The flag is cleared in finally, so a failed or cancelled rewrite still shows the
                // chips again and hides the status bar.
                selectionRewriting.value = false
            }
        }
    }

    // getOrNull makes any out-of-range mode behave like the first entry, whose colour is null, so
    // the theme background is used.
    val paperColor = editorPapers.getOrNull(paperMode.intValue)?.second
    // A set paper colour always gets the same fixed text colour, whatever the theme; only the
    // default paper follows the theme's text colour.
    val textColor = if (paperColor != null) Color(0xFF2B2B2B) else AppColors.textPrimary(vm.themeMode)
    val fontSize = vm.profile.editorFontSize
    val bodyText = editorValue.value.text

    Box(Modifier.fillMaxSize().background(paperColor ?: AppColors.background(vm.themeMode))) {
        Column(Modifier.fillMaxSize()) {
            // Back in the header goes to the chapter list only when prepareBack returns true, so a
            // press that closes an overlay stays here.
            HeaderBar(title.value.ifBlank { chapter.title }, true, { if (prepareBack.value()) vm.openChapterList(novel.id) }, vm.themeMode, { vm.toggleTheme() })
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is the length of the text, so spaces and line breaks count as
                // characters too.
                Text(
                    "正文 ${bodyText.length} 字 · ${vm.saveStatus}",
                    Modifier.weight(1f),
                    color = AppColors.textTertiary(vm.themeMode),
                    fontSize = 12.sp,
                )
                IconButton(onClick = { showPaperPicker.value = true }) {
                    Icon(Icons.Default.Palette, "纸张", tint = AppColors.textSecondary(vm.themeMode))
                }
                IconButton(onClick = { saveChapter() }) {
                    Icon(Icons.Default.Save, "保存", tint = Color(0xFF165DFF))
                }
            }
            Box(Modifier.padding(horizontal = 16.dp)) {
                InputCard(title.value, { title.value = it }, "章节标题", vm.themeMode)
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.padding(horizontal = 16.dp)) {
                SegmentedTabs(
                    items = listOf("正文", "摘要", "细纲", "钩子"),
                    selectedIndex = editorTab.intValue,
                    onSelectedChange = { editorTab.intValue = it },
                    themeMode = vm.themeMode,
                )
            }
            // The AI chips appear only on the body tab and only while a non-empty selection
            // exists.
            if (editorTab.intValue == 0 && !editorValue.value.selection.collapsed) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FilterChip("AI 润色", false, vm.themeMode) { startSelectionRewrite("polish") }
                    FilterChip("AI 精简", false, vm.themeMode) { startSelectionRewrite("condense") }
                    FilterChip("AI 扩写", false, vm.themeMode) { startSelectionRewrite("expand") }
                }
            }
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged {
                        // One size feeds both the quarter-width swipe threshold and the floating
                        // ball's bounds.
                        chapterSwipeWidth.floatValue = it.width.toFloat()
                        floatingBallContainerSize.value = it
                    },
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationX = chapterSwipeOffset.floatValue }
                        .pointerInput(Unit) {
                            detectHorizontalDragGestures(
                                onDragStart = EditorScreenChapterSwipeStart(chapterSwipeSettling, chapterSwipeOffset),
                                onDragEnd = EditorScreenCommitChapterSwipe(finishSwipe),
                                onDragCancel = EditorScreenCancelChapterSwipe(finishSwipe),
                                onHorizontalDrag = EditorScreenChapterSwipeDrag(
                                    chapterSwipeSettling, editorTab, editorValue, chapterSwipeOffset, chapterSwipeWidth,
                                ),
                            )
                        }
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    // Line height is 1.8 times the font size; at 18 sp that is 32.4 sp.
                    val textStyle = TextStyle(color = textColor, fontSize = fontSize.sp, lineHeight = (fontSize * 1.8f).sp)
                    if (editorTab.intValue == 0) {
                        // While a chapter is generated the body is read-only, so the user cannot
                        // type into text that AI is writing.
                        BasicTextField(
                            value = editorValue.value,
                            onValueChange = { editorValue.value = it },
                            modifier = Modifier.fillMaxWidth().testTag("editor-body"),
                            textStyle = textStyle,
                            cursorBrush = SolidColor(Color(0xFF165DFF)),
                            readOnly = chapterGenerating.value,
                        )
                        // The hint sits below the field, not inside it, and shows only while the
                        // body is empty.
                        if (bodyText.isEmpty()) {
                            Text("开始书写本章正文…", color = AppColors.textTertiary(vm.themeMode), fontSize = fontSize.sp)
                        }
                    } else {
                        // The tab index picks which draft is shown; any index above 2 falls to the
                        // hook draft.
                        val draft = when (editorTab.intValue) {
                            1 -> summaryDraft
                            2 -> outlineDraft
                            else -> hookDraft
                        }
                        BasicTextField(
                            value = draft.value,
                            onValueChange = EditorTabDraftWriter(editorTab, summaryDraft, outlineDraft, hookDraft),
                            modifier = Modifier.fillMaxWidth().testTag("editor-outline"),
                            textStyle = textStyle,
                            cursorBrush = SolidColor(Color(0xFF165DFF)),
                        )
                        if (draft.value.isEmpty()) {
                            Text(
                                when (editorTab.intValue) {
                                    1 -> "本章摘要：这一章发生了什么"
                                    2 -> "本章细纲：按推进顺序分点列出"
                                    else -> "章节尾钩：结尾留下的悬念"
                                },
                                color = AppColors.textTertiary(vm.themeMode),
                                fontSize = fontSize.sp,
                            )
                        }
                    }
                }

                // Floating AI ball: drag to move it, tap to open the AI assistant.
                val floatingBallSizePx = with(density) { 52.dp.toPx() }
                val container = floatingBallContainerSize.value
                // The maximum is clamped at 0 so the bounds stay valid before the first size
                // arrives. For a 1080 px wide container and a 156 px ball (52 dp at density 3),
                // maxX is 924 and the default x is 924 - 48 = 876.
                val floatingBallMaxX = (container.width - floatingBallSizePx).coerceAtLeast(0f)
                val floatingBallMaxY = (container.height - floatingBallSizePx).coerceAtLeast(0f)
                val defaultFloatingBallOffset = Offset(
                    (floatingBallMaxX - with(density) { 16.dp.toPx() }).coerceAtLeast(0f),
                    floatingBallMaxY * 0.8f,
                )
                // Until the first drag, the ball's default is computed anew from the container
                // size on each recomposition; afterwards the dragged offset is kept as it is.
                val ballOffset = floatingBallOffset.value ?: defaultFloatingBallOffset
                Box(
                    Modifier
                        .offset { IntOffset(ballOffset.x.roundToInt(), ballOffset.y.roundToInt()) }
                        .size(52.dp)
                        .graphicsLayer { alpha = if (floatingBallDragging.value) 0.85f else 1f }
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color(0xFF165DFF), Color(0xFF7B61FF))))
                        .pointerInput(floatingBallMaxX, floatingBallMaxY) {
                            detectDragGestures(
                                onDragStart = FloatingBallDragAction(
                                    defaultFloatingBallOffset, floatingBallMaxX, floatingBallMaxY, floatingBallOffset, floatingBallDragging,
                                ),
                                onDragEnd = FloatingBallDragEndAction(floatingBallDragging),
                                onDragCancel = FloatingBallDragEndAction(floatingBallDragging),
                                onDrag = FloatingBallDragHandler(
                                    floatingBallSizePx, defaultFloatingBallOffset, floatingBallContainerSize, floatingBallOffset,
                                ),
                            )
                        }
                        .clickable { showAiAssistantDialog.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.AutoAwesome, "AI 助手", tint = Color.White)
                }

                // One status bar serves both jobs; its text favours the selection rewrite when
                // both flags are set.
                if (chapterGenerating.value || selectionRewriting.value) {
                    Row(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(AppColors.card(vm.themeMode))
                            .border(1.dp, AppColors.divider(vm.themeMode), RoundedCornerShape(14.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (selectionRewriting.value) "AI 正在改写选中内容..." else generationPhase.value.ifBlank { "AI 正在生成本章正文..." },
                            Modifier.weight(1f),
                            color = AppColors.textSecondary(vm.themeMode),
                            fontSize = 12.sp,
                        )
                        // Stop appears only for chapter generation, since the selection rewrite
                        // keeps no job that could be cancelled.
                        if (chapterGenerating.value) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "停止",
                                Modifier.clickable { generateJob.value?.cancel() }.padding(4.dp),
                                color = Color(0xFFF53F3F),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }

        // The three overlays are drawn in this order inside the Box, so an overlay declared later
        // appears above an earlier one.
        if (showAiAssistantDialog.value) {
            ScreenOverlay(vm.themeMode, fullScreen = false, onDismiss = AiAssistantDismissAction(showAiAssistantDialog)) {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp)) {
                    AiAssistantDialogContent(
                        vm, aiRewriteRequirement, showAiAssistantDialog, chapterGenerating, rewriteDialogRequirement, scope,
                        editorValue, generatedPreview, generationPhase, novel, chapter, context, title, generateJob,
                    ).invoke(this)
                }
            }
        }

        if (compareResult.value != null) {
            ScreenOverlay(vm.themeMode, fullScreen = false, onDismiss = { compareResult.value = null }) {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp)) {
                    // CompareDialogContent returns a block that is invoked right away with this
                    // Column as its receiver.
                    CompareDialogContent(vm, compareOriginal, compareResult, editorValue, compareRange)(this)
                }
            }
        }

        if (showPaperPicker.value) {
            ScreenOverlay(vm.themeMode, fullScreen = false, onDismiss = EditorScreenClosePaperPicker(showPaperPicker)) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("选择纸张", color = AppColors.textPrimary(vm.themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The current paper gets a thicker, highlighted border, and each row shows its
                    // own colour, or the theme background for the default.
                    editorPapers.forEachIndexed { paperIndex, (label, color) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(color ?: AppColors.background(vm.themeMode))
                                .border(
                                    if (paperMode.intValue == paperIndex) 2.dp else 1.dp,
                                    if (paperMode.intValue == paperIndex) Color(0xFF165DFF) else AppColors.divider(vm.themeMode),
                                    RoundedCornerShape(12.dp),
                                )
                                .clickable(onClick = EditorScreenPaperSelect(paperIndex, paperMode, paperSelectedAt))
                                .padding(14.dp),
                        ) {
                            Text(label, color = if (color != null) Color(0xFF2B2B2B) else AppColors.textPrimary(vm.themeMode), fontSize = 14.sp)
                        }
                    }
                    // Closing the picker by button or by tapping outside does not change the
                    // chosen paper.
                    SecondaryButton("关闭", vm.themeMode, Modifier.fillMaxWidth(), EditorScreenClosePaperPicker(showPaperPicker))
                }
            }
        }
    }
}
