/*
 * Robolectric UI tests that drive MainActivity from the workbench into new-work creation and story
 * planning, checking both what is on screen and the AppViewModel behind it. Most tests pass the
 * start gates, walk the UI through the click helper, then assert on vm fields. Two tests seed a
 * StoryPlanDraft directly instead of generating one. The last test builds view models without the
 * activity to show that a saved draft comes back in a fresh one. Rule order matters, as set out on
 * the rules below.
 */
package com.fendatra.novel

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WritingEntryTest {
    /**
     * Order 0 runs the factory reset before the activity rule at order 1 creates its view model,
     * so each test reads only its own preferences and database.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored val: it looks the view model up from the activity each time, so it is
     * the same instance the UI drives, and it is never read before the activity exists.
     */
    private val vm: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /**
     * Requiring a click action skips plain labels that show the same text, so the tap reaches the
     * actual control.
     */
    private fun clickable(text: String): SemanticsNodeInteraction =
        rule.onNode(hasText(text) and hasClickAction())

    private fun click(text: String) {
        val node = clickable(text)
        // Nodes outside a scrolling parent are clicked where they are.
        runCatching { node.performScrollTo() }
        // Waiting for idle after the click lets recomposition and view model updates settle before
        // the caller asserts or clicks again.
        node.performClick()
        rule.waitForIdle()
    }

    /** The consent and guide passed, on the workbench tab. */
    private fun startOnWorkbench() {
        passStartGates(rule)
        rule.onNodeWithText("工作台").performClick()
        rule.waitForIdle()
    }

    /** Workbench → "小说写作" → AI_WRITING → length sheet → CREATE_WORK. */
    private fun openCreateWork(lengthLabel: String = "短篇") {
        startOnWorkbench()
        click("小说写作")
        click("开始创作")
        // The length option is clicked as found, without the scroll attempt that click makes.
        clickable(lengthLabel).performClick()
        rule.waitForIdle()
    }

    /** A draft as the planner leaves it once both stages have finished. */
    private fun completedPlan() = StoryPlanDraft(
        title = "星河剑主",
        genre = "玄幻·东方玄幻",
        plannedChapters = 2,
        targetWordsPerChapter = 2500,
        streamText = "【故事简介】\n少年剑修被逐出宗门。",
        summary = "少年剑修被逐出宗门，一路逆袭。",
        characterProfile = "主角：林远\n身份：剑修\n性格：坚韧\n\n反派：萧寒\n身份：宗主",
        worldview = "九州剑域，宗门林立。",
        masterOutline = "逐出宗门，江湖历练，重返宗门。",
        chapterOutlineBlocks = listOf("第1章 逐出宗门\n摘要：林远被逐出宗门。", "第2章 初入江湖\n摘要：林远结识同伴。"),
        generationPhase = "completed",
        readyToImport = true,
        statusText = "临时策划草稿生成完成，确认后可导入创作库。",
    )

    @Test
    fun lengthPickOpensCreateWorkWithThatLength() {
        // The medium length is picked to prove that the chosen length, and its default chapter
        // count, reach the draft rather than the default option's.
        openCreateWork("中篇")
        assertEquals(AppScreen.CREATE_WORK, vm.currentScreen)
        assertEquals(NovelLength.MEDIUM, vm.createWorkDraft.length)
        assertEquals(NovelLength.MEDIUM.defaultChapters, vm.createWorkDraft.plannedChapters)
        rule.onNodeWithText("创建作品").assertExists()
    }

    @Test
    fun incompleteDraftShowsSubmitError() {
        // With no genre chosen, submitting must stop at the toast: no dialog opens and storyPlan
        // keeps its empty title.
        openCreateWork()
        click("生成大纲")
        assertEquals("请选择作品类型", ShadowToast.getTextOfLatestToast())
        assertEquals(RootDialog.None, vm.dialog)
        assertEquals("", vm.storyPlan.title)
    }

    @Test
    fun completeDraftOpensPlanningAndStopsAtLicenceGate() {
        openCreateWork()
        // The usage count is taken before submitting, so the final assertion proves that no AI
        // generation was counted.
        val usage = vm.profile.aiGenerationsCount
        click("作品类型")
        click("东方玄幻")
        click("确定")
        click("作品标签")
        click("校园")
        click("确定")
        click("作品名称")
        // At this point the title dialog's field is the only editable node with empty text, which
        // is how it is found.
        rule.onNode(hasSetTextAction() and hasText("")).performTextInput("星河剑主")
        click("确定")
        click("生成大纲")
        val plan = vm.storyPlan
        assertEquals("星河剑主", plan.title)
        assertEquals("玄幻·东方玄幻", plan.genre)
        assertTrue(plan.requestedTags.contains("校园"))
        // The planning dialog was opened, then the licence gate replaced it before any AI request.
        assertEquals(RootDialog.SoftwareLicense, vm.dialog)
        assertFalse(plan.isGenerating)
        // The unchanged count, together with isGenerating false, shows that the licence gate
        // stopped the flow before any generation started.
        assertEquals(usage, vm.profile.aiGenerationsCount)
    }

    @Test
    fun charactersPageAddsAndRenamesACharacter() {
        openCreateWork()
        click("角色信息")
        // The add button is an icon, so it is found by its content description.
        rule.onNodeWithContentDescription("新建").performClick()
        rule.waitForIdle()
        click("新建角色")
        val added = vm.createWorkDraft.characters.single()
        assertEquals("角色1", added.name)
        assertEquals("main", added.categoryId)
        // The new character's name field is found by its current default text, then replaced.
        rule.onNode(hasSetTextAction() and hasText("角色1")).performTextReplacement("林远")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForIdle()
        assertEquals("林远", vm.createWorkDraft.characters.single().name)
        rule.onNodeWithText("林远").assertExists()
    }

    @Test
    fun chapterCountKeepsItsBounds() {
        openCreateWork()
        // The chapter count is the first text field of the page.
        val chapters = rule.onAllNodes(hasSetTextAction())[0]
        // Both values are read back from the draft's plannedChapters, so the test covers how the
        // page turns raw text into a count, not what the field displays.
        chapters.performTextReplacement("12a345")
        assertEquals(123, vm.createWorkDraft.plannedChapters)
        chapters.performTextReplacement("0")
        assertEquals(1, vm.createWorkDraft.plannedChapters)
        // At 1 the decrease button stays at 1.
        click("-")
        assertEquals(1, vm.createWorkDraft.plannedChapters)
        // From 1, the plus button gives 2, so each press steps by one.
        click("+")
        assertEquals(2, vm.createWorkDraft.plannedChapters)
    }

    @Test
    fun importingCompletedPlanCreatesNovelAndOpensChapterList() {
        startOnWorkbench()
        // The draft is set on the UI thread while the activity is live, standing in for a finished
        // planner run.
        rule.runOnUiThread { vm.setStoryPlanDraft(completedPlan()) }
        // The entry reopens the planning dialog while a draft exists.
        click("小说写作")
        assertEquals(RootDialog.StoryPlanning, vm.dialog)
        click("导入创作库")
        // The import turns the outline blocks' first lines into chapter titles, the character
        // profile into one character per name, and each block into a chapter outline. It then
        // clears the plan and closes the dialog.
        val novel = vm.novels.first()
        assertEquals("星河剑主", novel.title)
        assertEquals(listOf("第1章 逐出宗门", "第2章 初入江湖"), novel.volumes.first().chapters.map { it.title })
        assertEquals(setOf("林远", "萧寒"), vm.characters.filter { it.novelId == novel.id }.map { it.name }.toSet())
        assertEquals(2, vm.outlines.count { it.novelId == novel.id && it.type == "chapter_outline" })
        assertEquals(AppScreen.CHAPTER_LIST, vm.currentScreen)
        assertEquals(novel.id, vm.selectedNovelId)
        assertEquals("", vm.storyPlan.title)
        assertEquals(RootDialog.None, vm.dialog)
    }

    @Test
    fun unfinishedDraftSurvivesANewViewModel() {
        // Both view models are built on the same test Application, so the second one loads
        // whatever the first one stored.
        val first = readyViewModel()
        first.setStoryPlanDraft(
            completedPlan().copy(
                chapterOutlineBlocks = completedPlan().chapterOutlineBlocks.take(1),
                readyToImport = false,
                generationPhase = "running",
                isGenerating = true,
            )
        )
        // The state is written out before the second view model loads, because that view model can
        // only restore what has been saved.
        first.flushPersistedStateNow()
        val second = readyViewModel()
        assertEquals("星河剑主", second.storyPlan.title)
        assertEquals(1, second.storyPlan.chapterOutlineBlocks.size)
        // Restored as paused and resumable, never as still generating.
        assertTrue(second.storyPlan.resumeAvailable)
        assertFalse(second.storyPlan.isGenerating)
        // The restored paused draft must make the writing entry reopen the planning dialog, just
        // as a live draft does in the import test.
        second.openNovelWritingEntry()
        assertEquals(RootDialog.StoryPlanning, second.dialog)
    }
}
