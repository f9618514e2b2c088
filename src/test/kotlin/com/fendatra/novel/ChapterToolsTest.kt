/*
 * Exercises the chapter-list tools of MainActivity on a 411×891dp Robolectric screen: clearing
 * content over a range, the AI writing tools and the memory load log. Every test starts with
 * openChapterList. It reaches the main screen through enterMainScreen, seeds a four-chapter novel
 * with one outline per chapter from toolsTestOutlines, and opens the list. Dialogs are then driven
 * with clickText and dialogField, and the results are read back through chapters() and outlineOf.
 */
package com.fendatra.novel

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** FileProvider keeps the first cache folder it saw as its root; each test has its own. */
internal fun forgetFileProviderRoots(): TestRule = object : ExternalResource() {
    // Runs before each test body. sCache is private and static, so it is reached by reflection and
    // read with a null receiver. It is then emptied, so FileProvider builds its roots again from
    // the current cache folder.
    override fun before() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

/** Past the consent gateway and the guide: the main screen, and the activity's view model. */
internal fun enterMainScreen(rule: AndroidComposeTestRule<*, MainActivity>): AppViewModel {
    // Returns the model scoped to the activity, the same instance its screens read and write.
    passStartGates(rule)
    return ViewModelProvider(rule.activity)[AppViewModel::class.java]
}

/** Clicks the node with [text], scrolled into view first. */
internal fun AndroidComposeTestRule<*, *>.clickText(text: String) {
    // onNodeWithText needs exactly one match. Scrolling first keeps items below the fold
    // clickable, and waitForIdle lets the recomposition from the click finish.
    onNodeWithText(text).performScrollTo().performClick()
    waitForIdle()
}

/** A novel of [count] written chapters, each with a chapter outline holding summary, detail and hook. */
internal fun toolsTestNovel(id: String = "novel-tools", count: Int = 4) = Novel(
    id = id, title = "雾港纪事", cover = CoverPreset.entries.first(), genre = "悬疑", summary = "港口小镇的失踪案。",
    worldview = "", plannedChapters = count, status = NovelStatus.SERIALIZING, totalWords = count * 8,
    updatedAt = "刚刚", createdAt = "2026-01-01", author = "测试", tags = emptyList(),
    volumes = listOf(Volume("vol-$id", "第一卷", (1..count).map { order ->
        Chapter("$id-ch$order", "第${order}章 夜雾$order", "第${order}章正文：灯塔熄灭。", 8, ChapterStatus.DRAFT, "刚刚", order)
    }))
)

/**
 * Outline n has the same title as chapter n, which is how outlineOf finds it. Its summary, detail
 * and hook read 摘要n, 细节n and 钩子n, so a test can tell which sections of which chapter survived.
 */
internal fun toolsTestOutlines(novelId: String, count: Int) = (1..count).map { order ->
    OutlineMaterial(
        "out-$novelId-$order", novelId, "chapter_outline", "第${order}章 夜雾$order",
        "- 本章摘要：摘要$order\n- 细纲：\n1. 细节$order\n- 章节尾钩：钩子$order", emptyList(), "刚刚"
    )
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChapterToolsTest {
    /**
     * Not annotated itself; it reaches JUnit only through the chain below.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * FreshViewModelFactory is the outer rule, so it is set up before the activity launches. This
     * is the same order that the Rule(order) pairs give in the other test classes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshViewModelFactory()).around(rule)

    private lateinit var vm: AppViewModel

    /** Main screen, then the chapter list of a fresh four-chapter novel. */
    private fun openChapterList(novel: Novel = toolsTestNovel()) {
        vm = enterMainScreen(rule)
        rule.runOnUiThread {
            vm.novels = listOf(novel)
            vm.outlines = toolsTestOutlines(novel.id, novel.volumes.sumOf { it.chapters.size })
            vm.openChapterList(novel.id)
        }
        rule.waitForIdle()
    }

    /** The [index]th text field of the open dialog. */
    private fun dialogField(index: Int) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    /**
     * Sorted by order, so index i is always chapter i + 1.
     */
    private fun chapters() = vm.novels.single().volumes.flatMap { it.chapters }.sortedBy { it.order }

    /**
     * The 章 after the number stops 第1章 from matching 第10章; single() fails when there is no match
     * or more than one.
     */
    private fun outlineOf(order: Int) = vm.outlines.single { it.title.startsWith("第${order}章") }.content

    @Test
    fun clearContentClearsExactlyTheChosenPartsOfTheRange() {
        openChapterList()
        rule.clickText("清理文章内容")
        // A reversed range is taken in order: 3..2 means chapters 2 and 3.
        dialogField(0).performTextInput("3")
        dialogField(1).performTextInput("2")
        // The body part is already chosen when the dialog opens, as the refusal test shows, so
        // this click adds hooks to it.
        rule.clickText("钩子内容")
        rule.clickText("确认清理")
        rule.waitForIdle()

        // A successful clear closes the dialog.
        assertEquals(RootDialog.None, vm.dialog)
        // Chapters 1 and 4 keep their text; chapters 2 and 3 are emptied.
        assertEquals(listOf(false, true, true, false), chapters().map { it.content.isEmpty() })
        assertEquals(toolsTestOutlines("novel-tools", 4)[0].content, outlineOf(1))
        assertEquals(toolsTestOutlines("novel-tools", 4)[3].content, outlineOf(4))
        // In the cleared chapters only the hook section is removed; summary and detail stay.
        listOf(2, 3).forEach { order ->
            assertFalse(outlineOf(order).contains("章节尾钩"))
            assertTrue(outlineOf(order).contains("摘要$order") && outlineOf(order).contains("细节$order"))
        }
    }

    @Test
    fun clearContentRefusesAnEmptyRangeOrNoChosenPart() {
        openChapterList()
        // The novel and outline lists are paired and compared whole at the end, to show that
        // neither attempt changed anything.
        val before = vm.novels to vm.outlines
        rule.clickText("清理文章内容")
        // The range 7 to 9 lies beyond the four chapters.
        dialogField(0).performTextInput("7")
        dialogField(1).performTextInput("9")
        rule.clickText("确认清理")
        rule.waitForIdle()
        // A failed check shows a toast and leaves the dialog open.
        assertEquals("所选章节范围内没有章节。", ShadowToast.getTextOfLatestToast())
        // Nothing chosen is refused before the range is looked at.
        rule.clickText("正文章节内容")
        // The body part is now off and the range is still 7 to 9, so the answer must come from the
        // empty-selection check.
        rule.clickText("确认清理")
        rule.waitForIdle()
        assertEquals("请至少选择一种要清理的内容。", ShadowToast.getTextOfLatestToast())
        // Both refusals keep the dialog open.
        assertEquals(RootDialog.ClearChapterContent, vm.dialog)
        assertEquals(before, vm.novels to vm.outlines)
    }

    @Test
    fun everyAiToolStopsAtTheLicenceGate() {
        openChapterList(toolsTestNovel(count = 2).let { novel ->
            // A blank second chapter gives batch writing and de-artifact something to do.
            novel.copy(volumes = novel.volumes.map { v -> v.copy(chapters = v.chapters.map { if (it.order == 2) it.copy(content = "") else it }) })
        })
        // A key is set so that a missing key is not what stops the tools.
        rule.runOnUiThread { vm.aiConfig = vm.aiConfig.copy(apiKey = "sk-test") }
        val before = vm.novels to vm.outlines
        // Captured to show that no gated run counts as a generation.
        val generations = vm.profile.aiGenerationsCount
        // Each pair is a tool's entry on the chapter list and the start button inside its dialog.
        listOf("写细纲钩子" to "开始完善", "写章节正文" to "开始写作", "续写扩纲" to "开始续写", "AI 去痕" to "开始去痕")
            .forEach { (tool, start) ->
                rule.clickText(tool)
                rule.clickText(start)
                // De-artifact meets the gate in its worker, off the main thread.
                rule.waitUntil(5_000) { vm.dialog == RootDialog.SoftwareLicense }
                // The tool name is the assertion message, so a failure names the tool.
                assertEquals(tool, before, vm.novels to vm.outlines)
                // The gate is dismissed by hand so the next tool starts from no dialog.
                rule.runOnUiThread { vm.dialog = RootDialog.None }
                rule.waitForIdle()
            }
        // Called directly with an empty callback. The gate dialog is already set when
        // runOnUiThread returns, so no wait is needed.
        rule.runOnUiThread { vm.generateNextChapterWithMemoryInViewModelScope("novel-tools") {} }
        assertEquals(RootDialog.SoftwareLicense, vm.dialog)
        assertEquals(before, vm.novels to vm.outlines)
        assertEquals(generations, vm.profile.aiGenerationsCount)
    }

    @Test
    fun memoryLogShowsTheLoadListForTheNextChapter() {
        openChapterList()
        rule.clickText("写章节正文")
        // Entering 3 makes the log describe chapter 3, as the expected text built below shows.
        dialogField(0).performTextInput("3")
        rule.clickText("查看记忆加载日志与档案")
        rule.waitForIdle()
        // The first line carries the time of building; the rest is the load list for chapter 3.
        val expected = vm.buildMemoryLoadLog("novel-tools", chapters()[2]).substringAfter('\n')
        // Chapters 1 and 2 come before chapter 3, which gives the two written chapters.
        assertTrue(expected.contains("已写章节数：2章"))
        rule.onNodeWithText(expected, substring = true).assertExists()
        // The relations tab shows its empty text, and 返回日志 brings back the same log.
        rule.clickText("人物关系")
        rule.onNodeWithText("暂无人物关系记录。").assertExists()
        rule.clickText("返回日志")
        rule.onNodeWithText(expected, substring = true).assertExists()
        rule.clickText("关闭")
        rule.waitForIdle()
        // Closing the log leaves the batch writing dialog open beneath it.
        assertEquals(0, rule.onAllNodesWithText("记忆加载日志").fetchSemanticsNodes().size)
        assertEquals(RootDialog.BatchChapterWrite, vm.dialog)
    }
}
