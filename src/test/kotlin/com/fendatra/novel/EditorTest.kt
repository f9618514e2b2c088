/*
 * Covers the chapter editor of MainActivity on the three-chapter novel from ChapterListTest. It
 * tests saving body and outline edits and reading them back after a restart, blank outline
 * sections, swiping between chapters, the AI actions stopping at the licence gate, back handling
 * and the paper picker. openEditor replaces the model's novels and outlines and opens one chapter.
 * The tests then type into the nodes tagged editor-body and editor-outline and check the model
 * through chapter(order).
 */
package com.fendatra.novel

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: AppViewModel

    /** The editor on chapter [order] of the three-chapter novel of ChapterListTest. */
    private fun openEditor(order: Int = 1, outline: OutlineMaterial = chapterListOutline) {
        // This is the same start as ChapterListTest, except that the outline can be swapped so a
        // test can begin from blank sections.
        passStartGates(rule)
        vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        rule.runOnUiThread {
            vm.novels = listOf(chapterListNovel())
            vm.outlines = listOf(outline)
            // Chapter ids follow chapterListNovel's pattern, novel-list-ch followed by the order.
            vm.openEditor("novel-list", "novel-list-ch$order")
        }
        rule.waitForIdle()
    }

    /**
     * chapterListNovel has one volume, so single() holds; it fails if a second volume appears.
     */
    private fun chapter(order: Int) = vm.novels.single().volumes.single().chapters.single { it.order == order }

    private fun body() = rule.onNodeWithTag("editor-body")

    @Test
    fun typingAndSavingUpdatesTheChapterItsCountsAndSurvivesARestart() {
        openEditor()
        // Taken before typing, so the gain from this save alone can be measured.
        val todayBefore = vm.todayWrittenWords
        body().performTextReplacement("灯塔亮了，信从海上来。")
        rule.onNodeWithText("细纲").performClick()
        rule.onNodeWithTag("editor-outline").performTextReplacement("1. 点灯")
        rule.onNodeWithContentDescription("保存").performClick()
        rule.waitForIdle()
        assertEquals("灯塔亮了，信从海上来。", chapter(1).content)
        // 灯塔亮了，信从海上来。 is 11 characters, punctuation included.
        assertEquals(11, chapter(1).wordCount)
        // The other two chapters still hold 6 words each, so the total is 11 + 12.
        assertEquals(11 + 12, vm.novels.single().totalWords)
        // The day's count grows by the difference from the old body 第1章的正文: 11 − 6 = 5.
        assertEquals(todayBefore + 5, vm.todayWrittenWords)
        rule.onNodeWithText("正文 11 字", substring = true).assertExists()
        val counts = vm.chapterOutlineWordCounts("novel-list", chapter(1))
        // Only the detail changed: 1. 点灯 gives 4, while summary 3 and hook 5 remain from
        // chapterListOutline.
        assertEquals(ChapterOutlineWordCounts(summary = 3, detail = 4, hook = 5), counts)
        // Flushed before readyViewModel, so the other model reads back this save.
        vm.flushPersistedStateNow()
        val restarted = readyViewModel()
        assertEquals("灯塔亮了，信从海上来。", restarted.novels.single().volumes.single().chapters.first { it.order == 1 }.content)
        assertEquals(counts, restarted.chapterOutlineWordCounts("novel-list", chapter(1)))
    }

    @Test
    fun blankOutlineFieldsShowBlankAndATypedHookIsStoredOnce() {
        // Every section is present but empty.
        openEditor(outline = chapterListOutline.copy(content = "第1章 来信1\n- 本章摘要：\n- 细纲：\n- 章节尾钩："))
        rule.onNodeWithText("摘要").performClick()
        // Each empty section shows its placeholder when its tab is opened.
        rule.onNodeWithText("本章摘要：这一章发生了什么").assertExists()
        rule.onNodeWithText("细纲").performClick()
        rule.onNodeWithText("本章细纲：按推进顺序分点列出").assertExists()
        rule.onNodeWithText("钩子").performClick()
        // Only the hook tab is typed into, so summary and detail must stay empty.
        rule.onNodeWithTag("editor-outline").performTextReplacement("船底传来三下敲击")
        rule.onNodeWithContentDescription("保存").performClick()
        rule.waitForIdle()
        val stored = vm.outlines.single { it.type == "chapter_outline" }.content
        // Splitting on the hook marker gives one more piece than there are markers. A result of
        // size − 1 = 1 means the marker was written once and not appended a second time.
        assertEquals(1, stored.split("- 章节尾钩：").size - 1)
        val reread = vm.parseChapterOutlineByOrder("novel-list", 1)
        // Parsing back by order gives the empty summary and detail and the typed hook.
        assertEquals(listOf("", "", "船底传来三下敲击"), listOf(reread.summary, reread.detailOutline, reread.endingHook))
    }

    @Test
    fun swipesOpenTheNeighbouringChaptersAndSaveTheLeftOne() {
        openEditor(order = 2)
        body().performTextReplacement("第二章改过了")
        // A swipe across 60% of the width moves to the next chapter and saves the edited one as it
        // leaves.
        rule.onNodeWithTag("editor-body").performTouchInput { swipeLeft(startX = centerX + width * 0.3f, endX = centerX - width * 0.3f) }
        rule.waitForIdle()
        assertEquals("novel-list-ch3", vm.selectedChapterId)
        assertEquals("第二章改过了", chapter(2).content)
        rule.onNodeWithText("第3章的正文").assertExists()
        // A short swipe springs back; the last chapter has no next one.
        body().performTouchInput { swipeLeft(startX = centerX + 20f, endX = centerX - 20f) }
        body().performTouchInput { swipeLeft(startX = centerX + width * 0.3f, endX = centerX - width * 0.3f) }
        rule.waitForIdle()
        assertEquals("novel-list-ch3", vm.selectedChapterId)
        // A right swipe goes to the previous chapter, which shows its saved edit.
        body().performTouchInput { swipeRight(startX = centerX - width * 0.3f, endX = centerX + width * 0.3f) }
        rule.waitForIdle()
        assertEquals("novel-list-ch2", vm.selectedChapterId)
        rule.onNodeWithText("第二章改过了").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aiActionsStopAtTheLicenceGateAndLeaveTheText() {
        openEditor()
        val generations = vm.profile.aiGenerationsCount
        // The floating ball opens the AI menu.
        rule.onNodeWithContentDescription("AI 助手").performClick()
        rule.onNodeWithText("重新生成本章").performClick()
        rule.waitForIdle()
        assertEquals(RootDialog.SoftwareLicense, vm.dialog)
        // Regeneration stops at the gate and leaves the body untouched.
        assertEquals("第1章的正文", chapter(1).content)
        rule.runOnUiThread { vm.dialog = RootDialog.None }
        rule.onNodeWithText("取消").performClick()
        // Selecting the first three characters gives the polish action a range to work on.
        body().performTextInputSelection(TextRange(0, 3))
        rule.onNodeWithText("AI 润色").performClick()
        rule.waitForIdle()
        assertEquals(RootDialog.SoftwareLicense, vm.dialog)
        // No comparison dialog appears, so nothing was produced.
        rule.onAllNodesWithText("AI 改写与润色效果对比").assertCountEquals(0)
        rule.onNodeWithText("第1章的正文").assertExists()
        // Neither attempt counts as a generation.
        assertEquals(generations, vm.profile.aiGenerationsCount)
    }

    @Test
    fun backClosesAnOverlayFirstThenSavesAndReturnsToTheChapterList() {
        openEditor()
        body().performTextReplacement("改完就走")
        rule.onNodeWithContentDescription("纸张").performClick()
        // The first back press only closes the paper picker, and the screen stays on the editor.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(AppScreen.EDITOR, vm.currentScreen)
        rule.onAllNodesWithText("选择纸张").assertCountEquals(0)
        // The second back press saves the typed body and returns to the chapter list.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(AppScreen.CHAPTER_LIST, vm.currentScreen)
        assertEquals("改完就走", chapter(1).content)
    }

    @Test
    fun paperPickerClosesOnChoiceAndTheBallFollowsADrag() {
        openEditor()
        rule.onNodeWithContentDescription("纸张").performClick()
        rule.onNodeWithText("护眼绿").performClick()
        // Polls for up to 2 seconds until the picker is gone after the choice.
        rule.waitUntil(2_000) { rule.onAllNodesWithText("选择纸张").fetchSemanticsNodes().isEmpty() }
        val ball = rule.onNodeWithContentDescription("AI 助手")
        val before = ball.getBoundsInRoot()
        // Drags the ball 150 px left and 200 px up over 300 ms; its bounds must then differ.
        ball.performTouchInput { swipe(center, center - Offset(150f, 200f), 300) }
        rule.waitForIdle()
        assertNotEquals(before, ball.getBoundsInRoot())
        // After the choice and the drag, the editor still shows exactly two editable fields.
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(2)
    }
}
