/*
 * Exercises the main screen's bottom tabs, the library lists and theme persistence against the
 * activity's own AppViewModel. startMain and scrollAndClick are shared with ScreensTest. The first
 * passes the consent and guide gates and returns the view model; the second scrolls a tab's list
 * to a text and taps it. Tests change data through the view model or the UI, then check both the
 * screen and the view model's lists.
 */
package com.fendatra.novel

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Main screen with the start gates passed, and the activity's view model. */
internal fun startMain(rule: AndroidComposeTestRule<*, MainActivity>): AppViewModel {
    passStartGates(rule)
    // ViewModelProvider over the activity returns the same instance the screens read, so data
    // changed through it shows on screen.
    return ViewModelProvider(rule.activity)[AppViewModel::class.java]
}

/** Scrolls the tab's list until [text] is shown, then taps it. */
internal fun scrollAndClick(rule: AndroidComposeTestRule<*, MainActivity>, text: String) {
    // Only the first scrollable node is scrolled, so the text must be inside that container for it
    // to be brought into view.
    rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    // onNodeWithText fails unless exactly one node shows the text, so the text must be unique on
    // the current tab.
    rule.onNodeWithText(text).performClick()
    rule.waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun bottomBarSwitchesTabsAndThemeSurvivesRestart() {
        val vm = startMain(rule)
        rule.onNodeWithText("作品库").performClick()
        rule.onNodeWithText("创作库").assertExists()
        rule.onNodeWithText("工作台").performClick()
        rule.onNodeWithText("快速创作入口").assertExists()
        // The workbench's stats board and the profile's metrics show the view model's writing stats.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("创作数据"))
        rule.onNodeWithText("今日码字").assertExists()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("个人中心").assertExists()
        // The profile shows the novel count followed by a unit character; with two novels the node
        // reads "2本".
        rule.onNodeWithText("${vm.novels.size}本").assertExists()
        // Tapping the dark mode row switches the view model's themeMode and changes the row's
        // status text.
        scrollAndClick(rule, "深色模式")
        assertEquals(ThemeMode.DARK, vm.themeMode)
        rule.onNodeWithText("已开启").assertExists()
        // flushPersistedStateNow writes pending state immediately. readyViewModel then builds a
        // separate view model over the same Application and waits for its load, so the DARK value
        // read here comes from storage.
        vm.flushPersistedStateNow()
        assertEquals(ThemeMode.DARK, readyViewModel().themeMode)
    }

    @Test
    fun libraryWorkOpensChapterListAndIsDeletedOnlyAfterConfirm() {
        val vm = startMain(rule)
        rule.runOnUiThread {
            // openEditorAfterCreate = false keeps the app on the main tabs, so the library tab can
            // be clicked next.
            vm.addNewNovel("雾港夜航", "悬疑", "简介", "世界观", CoverPreset.BLUE_PURPLE, 3, "", openEditorAfterCreate = false)
        }
        rule.onNodeWithText("作品库").performClick()
        // New works are drafts: the serializing filter hides them, the draft filter shows them.
        rule.onNodeWithText("连载中").performClick()
        rule.onAllNodesWithText("雾港夜航").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        rule.onNodeWithText("草稿").performClick()
        rule.onNodeWithText("雾港夜航").performClick()
        assertEquals(AppScreen.CHAPTER_LIST, vm.currentScreen)
        // The library tab is reopened through the view model, which leaves the chapter list
        // without using a back control.
        rule.runOnUiThread { vm.openMainTab(MainTab.LIBRARY) }
        rule.onNodeWithContentDescription("删除作品").performClick()
        // Cancelling the confirm dialog leaves the work in place.
        rule.onNodeWithText("取消").performClick()
        assertEquals(1, vm.novels.size)
        rule.onNodeWithContentDescription("删除作品").performClick()
        rule.onNodeWithText("删除").performClick()
        // The confirmed delete empties the list, and the library then shows its empty-state text.
        assertTrue(vm.novels.isEmpty())
        rule.onNodeWithText("暂无作品").assertExists()
    }

    @Test
    fun libraryListsCharactersOutlinesAndInspirations() {
        val vm = startMain(rule)
        rule.onNodeWithText("作品库").performClick()
        rule.onNodeWithText("角色").performClick()
        // A character row shows the name and role joined by a middle dot, taken here from the
        // first card.
        rule.onNodeWithText("${vm.characters.first().name} · ${vm.characters.first().role}").assertExists()
        rule.onNodeWithText("灵感").performClick()
        rule.onNodeWithText(vm.inspirations.first().title).assertExists()
        rule.onNodeWithText("大纲").performClick()
        val outline = vm.outlines.first()
        rule.onNodeWithText(outline.title).assertExists()
        // The first delete icon belongs to the first outline. Unlike a work, an outline is removed
        // at once, with no confirm step.
        rule.onAllNodes(hasContentDescription("删除")).onFirst().performClick()
        assertTrue(vm.outlines.none { it.id == outline.id })
        rule.onAllNodesWithText(outline.title).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }
}
