/*
 * Checks the creative tools on the workbench tab of MainActivity. It covers that every
 * CreativeToolType opens its own dialog, that a tool's result can be saved as an inspiration, and
 * how the AI chat behaves with no API key, when a message is saved and when the chat is cleared.
 * Each test passes the start gates and opens 工作台. It then clicks through click or clickOnWorkbench
 * and reads the activity's AppViewModel through vm.
 */
package com.fendatra.novel

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreativeToolsTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a field, so the model is looked up only once the activity exists. The
     * activity's provider returns the same instance on every call.
     */
    private val vm: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    private fun click(text: String) {
        // Requiring a click action skips plain labels that carry the same text.
        val node = rule.onNode(hasText(text) and hasClickAction())
        // Nodes outside a scrolling parent are clicked where they are.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /** Scrolls the workbench list to the item holding the text, then clicks it. */
    private fun clickOnWorkbench(text: String) {
        val matcher = hasText(text, substring = true) and hasClickAction()
        // The first scrollable container is scrolled until the item is composed; performScrollTo
        // then brings it fully into view inside any nested scroller.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
        rule.onNode(matcher).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun eachToolDialogShowsItsOwnLabels() {
        passStartGates(rule)
        click("工作台")
        // Closing each dialog at the end of its pass returns to the workbench, so the next tool's
        // item can be found.
        CreativeToolType.entries.forEach { tool ->
            clickOnWorkbench(tool.title)
            // The dialog state must name the tool just clicked, and each label must be on screen
            // with the text its helper gives for that tool.
            assertEquals(RootDialog.CreativeTool(tool), vm.dialog)
            rule.onNodeWithText(creativeToolPrimaryLabel(tool)).assertExists()
            rule.onNodeWithText(creativeToolPrimaryPlaceholder(tool)).assertExists()
            rule.onNodeWithText(creativeToolExtraPlaceholder(tool)).assertExists()
            rule.onNodeWithContentDescription("关闭").performClick()
            rule.waitForIdle()
            assertEquals(RootDialog.None, vm.dialog)
        }
    }

    @Test
    fun savingResultAddsInspiration() {
        passStartGates(rule)
        click("工作台")
        val before = vm.inspirations.size
        rule.runOnUiThread {
            // The action is built with the tool's input and result as state holders and invoked at
            // once, without going through the dialog.
            CreativeToolSaveInspirationAction(
                vm, CreativeToolType.NAMING, rule.activity, mutableStateOf("仙侠宗门名"), mutableStateOf("青云宗、太虚观")
            )()
        }
        assertEquals(before + 1, vm.inspirations.size)
        // The saved entry is read from the front of the list.
        val saved = vm.inspirations.first()
        assertEquals("青云宗、太虚观", saved.content)
        // The category follows the tool, and the title includes the input text.
        assertEquals(creativeToolInspirationCategory(CreativeToolType.NAMING), saved.category)
        assertTrue(saved.title.contains("仙侠宗门名"))
    }

    @Test
    fun chatSendWithoutApiKeyShowsSettingsMessageAndAddsNothing() {
        passStartGates(rule)
        click("工作台")
        // Kept to show that a failed send adds no message.
        val before = vm.aiMessages
        clickOnWorkbench("帮我推演下一章的剧情走向")
        clickOnWorkbench("发送")
        // orEmpty turns a null message into an empty string, which then fails the check.
        assertTrue(vm.aiFailureMessage.orEmpty().contains("API Key"))
        assertEquals(before, vm.aiMessages)
    }

    @Test
    fun chatMessageSavesAsInspirationAndClearEmptiesTheChat() {
        passStartGates(rule)
        click("工作台")
        // The first message is present as soon as the workbench opens.
        val welcome = vm.aiMessages.first()
        val before = vm.inspirations.size
        clickOnWorkbench("存为灵感")
        assertEquals(before + 1, vm.inspirations.size)
        assertEquals(welcome.content, vm.inspirations.first().content)
        // Storing the message also sets its saved flag.
        assertTrue(vm.aiMessages.first().isSavedToInspiration)
        rule.runOnUiThread {
            // A user message is appended so that clearing has more than one message to remove.
            vm.aiMessages = vm.aiMessages + AIChatMessage("msg-1", "user", "写一个开头", "刚刚")
        }
        clickOnWorkbench("清空对话")
        // Clearing leaves one message, a notice starting with 已清空历史对话, rather than an empty list.
        assertEquals(1, vm.aiMessages.size)
        assertTrue(vm.aiMessages.single().content.startsWith("已清空历史对话"))
    }
}
