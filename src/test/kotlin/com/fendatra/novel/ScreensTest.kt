/*
 * Checks screens reached from the main tabs: bookstore detail and reader, the about and legal
 * pages, login and registration, and the new-user guide. openLogin opens the login dialog from the
 * Profile tab. tickAgreement ticks the dialog's agreement box. Navigation is verified both through
 * the view model's currentScreen and through the content drawn, and each back icon is expected to
 * return to the screen it came from.
 */
package com.fendatra.novel

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openLogin(): AppViewModel {
        val vm = startMain(rule)
        rule.onNodeWithText("我的").performClick()
        scrollAndClick(rule, "登录 / 注册")
        return vm
    }

    /**
     * onNode fails unless the login dialog holds exactly one toggleable node, so the agreement box
     * must be the only one.
     */
    private fun tickAgreement() = rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performScrollTo().performClick()

    @Test
    fun bookstoreSampleOpensDetailThenReader() {
        val vm = startMain(rule)
        // The first bookstore item is listed on the workbench tab, where it is scrolled to and
        // tapped.
        val book = vm.bookstoreItems.first()
        rule.onNodeWithText("工作台").performClick()
        scrollAndClick(rule, book.title)
        assertEquals(AppScreen.NOVEL_DETAIL, vm.currentScreen)
        rule.onNodeWithText("作品详情").assertExists()
        scrollAndClick(rule, book.sampleChapters.first().title)
        assertEquals(AppScreen.READER, vm.currentScreen)
        // The reader shows the whole first sample chapter as a single text node.
        rule.onNodeWithText(book.sampleChapters.first().content).assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        assertEquals(AppScreen.NOVEL_DETAIL, vm.currentScreen)
    }

    @Test
    fun aboutUsAndEachLegalScreenShowTheirContent() {
        val vm = startMain(rule)
        rule.onNodeWithText("我的").performClick()
        scrollAndClick(rule, "关于我们")
        rule.onNodeWithText("关于应用").assertExists()
        // The about page must carry exactly two nodes with this content description.
        rule.onAllNodesWithContentDescription("版权页").assertCountEquals(2)
        rule.onNodeWithContentDescription("返回").performClick()
        // Each legal page is opened from the Profile list and closed with back. The loop relies on
        // each back returning to MAIN on the same tab, so the next title can be scrolled to.
        listOf(
            serviceAgreementDocument to AppScreen.SERVICE_AGREEMENT,
            privacyPolicyDocument to AppScreen.PRIVACY_POLICY,
            disclaimerDocument to AppScreen.DISCLAIMER,
        ).forEach { (document, screen) ->
            scrollAndClick(rule, document.title)
            assertEquals(screen, vm.currentScreen)
            rule.onNodeWithText(document.content).assertExists()
            rule.onNodeWithContentDescription("返回").performClick()
            assertEquals(AppScreen.MAIN, vm.currentScreen)
        }
    }

    @Test
    fun loginRefusesUntilAgreedThenRegistersNickname() {
        val vm = openLogin()
        // Without the agreement ticked, login is refused with a toast.
        rule.onNodeWithText("立即登录创作").performClick()
        assertEquals("请先勾选用户协议与隐私政策", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // Guest mode is refused in the same way and leaves the profile a non-guest one.
        rule.onNodeWithText("游客体验模式（免登录，仅本地存稿）").performScrollTo().performClick()
        assertEquals("请先勾选用户协议与隐私政策", ShadowToast.getTextOfLatestToast())
        assertFalse(vm.profile.isGuest)
        // Ticked but with no phone number, login does nothing.
        tickAgreement()
        rule.onNodeWithText("立即登录创作").performClick()
        assertEquals(RootDialog.Login, vm.dialog)
        rule.onNodeWithText("注册新账号").performClick()
        // The dialog's fields are used by index: 0 takes the phone number and 2 the nickname,
        // while 1 is left empty.
        val fields = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextInput("13800000000")
        fields[2].performTextInput("雾港笔客")
        // Registering stores the nickname and phone on the profile and closes the dialog.
        rule.onNodeWithText("注册并开启 AI 写作").performScrollTo().performClick()
        assertEquals("雾港笔客", vm.profile.nickname)
        assertEquals("13800000000", vm.profile.phone)
        assertEquals(RootDialog.None, vm.dialog)
    }

    @Test
    fun guestLoginWithAgreement() {
        val vm = openLogin()
        tickAgreement()
        rule.onNodeWithText("游客体验模式（免登录，仅本地存稿）").performScrollTo().performClick()
        assertTrue(vm.profile.isGuest)
        assertEquals("游客创作者", vm.profile.nickname)
        assertEquals(RootDialog.None, vm.dialog)
    }

    @Test
    fun guideShowsStepOneOnFreshStartSkipIsKeptAndProfileRestarts() {
        // The gates are passed by hand here, not through passStartGates, because that helper would
        // skip the guide this test checks.
        waitForAppState(rule)
        rule.onNodeWithText("我已阅读并同意上述全部协议").performClick()
        rule.onNodeWithText("同意并继续").performClick()
        rule.waitForIdle()
        // The counter reads "1 / N", where N is the number of guide steps; with four steps it
        // shows "1 / 4".
        rule.onNodeWithText("1 / ${GuideStep.entries.size}  新手引导").assertExists()
        rule.onNodeWithText(GuideStep.ACTIVATE.title).assertExists()
        rule.onNodeWithText("跳过引导").performClick()
        rule.onAllNodesWithText(GuideStep.ACTIVATE.title).assertCountEquals(0)
        // A new view model loaded from storage has no guide step, so the skip was saved.
        assertNull(readyViewModel().newUserGuide.step)
        // The Profile entry brings the guide back at its first step.
        scrollAndClick(rule, "重新开始新手引导")
        rule.onNodeWithText(GuideStep.ACTIVATE.title).assertExists()
    }
}
