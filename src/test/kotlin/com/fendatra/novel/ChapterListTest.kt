/*
 * Drives the chapter list screen of MainActivity under Robolectric. Each test seeds the activity's
 * AppViewModel with one novel and one chapter outline, opens the list, acts on Compose semantics
 * nodes, then checks both the model and what is shown. openChapterList must run first in every
 * test, because it passes the start gates and sets vm; chapters() and scrollTo depend on that
 * state and on the screen's single lazy list. EditorTest reuses chapterListNovel and
 * chapterListOutline as its fixture.
 */
package com.fendatra.novel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A novel of [count] chapters; chapter 1 has an outline with summary, detail and hook. */
internal fun chapterListNovel(id: String = "novel-list", count: Int = 3) = Novel(
    id = id, title = "星港来信", cover = CoverPreset.entries.first(), genre = "科幻", summary = "", worldview = "",
    plannedChapters = count, status = NovelStatus.SERIALIZING, totalWords = count * 6, updatedAt = "刚刚",
    createdAt = "2026-01-01", author = "测试", tags = emptyList(),
    volumes = listOf(Volume("vol-$id", "第一卷", (1..count).map { order ->
        Chapter("$id-ch$order", "第${order}章 来信$order", "第${order}章的正文", 6, ChapterStatus.DRAFT, "刚刚", order)
    })),
)

/**
 * The list credits this outline to chapter 1, whose title it carries. Its sections give the counts
 * shown for that chapter: summary 信到了 is 3 and hook 信是空白的 is 5. The two detail lines give 8, which
 * matches counting every character except spaces and line breaks.
 */
internal val chapterListOutline = OutlineMaterial(
    "out-list-1", "novel-list", "chapter_outline", "第1章 来信1",
    "第1章 来信1\n- 本章摘要：信到了\n- 细纲：\n1. 拆信\n2. 读信\n- 章节尾钩：信是空白的", emptyList(), "刚刚",
)

@RunWith(RobolectricTestRunner::class)
class ChapterListTest {
    // Order 0 makes this rule wrap the compose rule, so whatever it sets up is in place before
    // MainActivity launches and stays until the activity is torn down.
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // Set by openChapterList; reading it before that throws UninitializedPropertyAccessException.
    private lateinit var vm: AppViewModel

    private fun openChapterList(novel: Novel = chapterListNovel()) {
        passStartGates(rule)
        // The activity-scoped provider returns the same AppViewModel the screens observe, so the
        // writes below reach the UI.
        vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // State is replaced on the UI thread and before openChapterList is called, so the screen
        // opens on this novel and outline rather than on whatever the model held.
        rule.runOnUiThread {
            vm.novels = listOf(novel)
            vm.outlines = listOf(chapterListOutline)
            vm.openChapterList(novel.id)
        }
        // Lets recomposition finish before the test looks for nodes.
        rule.waitForIdle()
    }

    // Flattens every volume in order; single() fails the test unless the model holds exactly one
    // novel.
    private fun chapters() = vm.novels.single().volumes.flatMap { it.chapters }

    // Rows of a lazy list that are off screen are not in the semantics tree, so a row must be
    // scrolled into composition before it can be found. This needs exactly one node with a
    // scroll-to-index action.
    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    @Test
    fun novelChaptersAreListedWithTheirOutlineCounts() {
        openChapterList()
        scrollTo("第1章 来信1")
        // Chapter 1 shows body 6 from its word count, and outline counts 3, 8 and 5 from
        // chapterListOutline.
        rule.onNodeWithText("正文：6 字 · 摘要：3 字 · 细纲：8 字 · 钩子：5 字").assertExists()
        scrollTo("第3章 来信3")
        // Chapters 2 and 3 have no outline, so both rows show zero for every outline part.
        rule.onAllNodesWithText("正文：6 字 · 摘要：0 字 · 细纲：0 字 · 钩子：0 字").assertCountEquals(2)
        // A tap on a chapter opens it in the editor.
        rule.onNodeWithText("第2章 来信2").performClick()
        rule.waitForIdle()
        assertEquals(AppScreen.EDITOR, vm.currentScreen)
        assertEquals("novel-list-ch2", vm.selectedChapterId)
    }

    @Test
    fun addOpensTheNewChapterInTheEditor() {
        openChapterList()
        rule.onNodeWithContentDescription("新建章节").performClick()
        rule.waitForIdle()
        // The new chapter is appended last with order 4, one past the three seeded chapters.
        val added = chapters().last()
        assertEquals(4, chapters().size)
        assertEquals(4, added.order)
        assertEquals(AppScreen.EDITOR, vm.currentScreen)
        assertEquals(added.id, vm.currentChapter()?.id)
        // The placeholder title shows in two nodes once the editor is open.
        rule.onAllNodesWithText("第 4 章 待拟标题").assertCountEquals(2)
    }

    @Test
    fun deleteAsksFirstAndOnlyConfirmRemoves() {
        openChapterList()
        scrollTo("第3章 来信3")
        // Index 1 is chapter 2's row, as the prompt checked next confirms.
        rule.onAllNodesWithContentDescription("删除")[1].performClick()
        rule.onNodeWithText("确定删除「第2章 来信2」吗？删除后无法恢复。").assertExists()
        rule.onNodeWithText("取消").performClick()
        rule.waitForIdle()
        assertEquals(3, chapters().size)
        rule.onAllNodesWithContentDescription("删除")[1].performClick()
        // The row icons carry 删除 only as a content description, so a text match finds just the
        // dialog's confirm button.
        rule.onNodeWithText("删除").performClick()
        rule.waitForIdle()
        // The remaining chapters keep orders 1 and 3; the gap left by the deletion is not closed.
        assertEquals(listOf(1, 3), chapters().map { it.order })
        // The total drops from 3 × 6 = 18 to 12, taking off the deleted chapter's 6.
        assertEquals(12, vm.novels.single().totalWords)
        rule.onAllNodesWithText("第2章 来信2").assertCountEquals(0)
    }

    @Test
    fun eachSettingCardSavesToItsFieldAndSurvivesARestart() {
        openChapterList()
        rule.onNodeWithText("作品设定").performClick()
        listOf("故事简介", "人物设定", "世界观设定", "文风设定").forEach { card ->
            scrollTo(card)
            // The edit button is picked as a child of the node that also holds the card's title,
            // so each card's own button is the one clicked.
            rule.onNode(hasContentDescription("编辑") and hasParent(hasAnyChild(hasText(card)))).performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("新的$card")
            rule.onNodeWithText("保存").performClick()
            rule.waitForIdle()
            // With no text field left, the save has closed the editor before the next card is
            // opened.
            rule.onAllNodes(hasSetTextAction()).assertCountEquals(0)
        }
        // Summary and worldview are stored on the Novel itself; the character and style settings
        // are read by key through novelSettingContent.
        fun check(model: AppViewModel) {
            val novel = model.novels.single()
            assertEquals("新的故事简介", novel.summary)
            assertEquals("新的人物设定", model.novelSettingContent(novel.id, "character_setting"))
            assertEquals("新的世界观设定", novel.worldview)
            assertEquals("新的文风设定", model.novelSettingContent(novel.id, "style_setting"))
        }
        check(vm)
        // The cards show the saved texts.
        scrollTo("新的人物设定")
        rule.onNodeWithText("新的人物设定").assertExists()
        // The state is flushed first, then the same checks run on the model that readyViewModel
        // returns, which must read the saved values back.
        vm.flushPersistedStateNow()
        check(readyViewModel())
    }

    @Test
    fun backReturnsToTheMainScreen() {
        openChapterList()
        // The back press goes through the activity's dispatcher on the UI thread, as a real one
        // would.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(AppScreen.MAIN, vm.currentScreen)
        rule.onNodeWithText("工作台").assertExists()
    }

    @Test
    fun chapterPagesStepWithinTheirRange() {
        // 45 chapters at 20 per page give three pages: 1-20, 21-40 and 41-45.
        openChapterList(chapterListNovel(count = 45))
        scrollTo("第 1/3 页 · 1-20 / 共 45 章")
        // Going back from page 1 must leave the label on page 1.
        rule.onNodeWithText("上一页").performClick()
        scrollTo("第 1/3 页 · 1-20 / 共 45 章")
        repeat(2) {
            scrollTo("下一页")
            rule.onNodeWithText("下一页").performClick()
            rule.waitForIdle()
        }
        // Two steps forward reach page 3, which lists only chapters 41 to 45, so chapter 20 is no
        // longer shown.
        scrollTo("第 3/3 页 · 41-45 / 共 45 章")
        rule.onNodeWithText("第45章 来信45").assertExists()
        rule.onAllNodesWithText("第20章 来信20").assertCountEquals(0)
    }

    @Test
    fun outlinePreviewPagesCoverTheWholeOutline() {
        openChapterList()
        // Many short setting lines make a preview of several pages.
        val lines = (1..400).joinToString("\n") { "第${it}条设定：港口的灯" }
        rule.runOnUiThread { vm.updateNovelSummary("novel-list", lines) }
        // The length is read after the summary change, so it counts the 400 new lines.
        val total = vm.buildOverallOutlinePreview("novel-list").length
        rule.onNodeWithText("大纲预览").performClick()
        rule.waitForIdle()
        // The pager label is found by its prefix and its text parts are joined; the page count N
        // is then taken from the form 第 1/N 页.
        val pagerText = rule.onAllNodesWithText("第 1/", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].joinToString { it.text }
        val pageCount = Regex("""第 1/(\d+) 页""").find(pagerText)!!.groupValues[1].toInt()
        assertTrue(pageCount > 1)
        // Reaching the last page needs pageCount − 1 clicks, so the two extra clicks check that
        // the pager stops there.
        repeat(pageCount + 1) { rule.onNodeWithText("下一页").performClick(); rule.waitForIdle() }
        // The last page ends exactly at the last character of the preview.
        rule.onNodeWithText("-$total / 共 $total 字", substring = true).assertExists()
        // The page label must also read N/N.
        rule.onNodeWithText("第 $pageCount/$pageCount 页", substring = true).assertExists()
    }
}
