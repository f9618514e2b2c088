/*
 * Drives the software-licence dialog through the real MainActivity under Robolectric, with the
 * view model's licence cache pointed at a loopback address so that no outside host is contacted.
 * The rule order matters. FreshViewModelFactory clears the shared view-model factory before the
 * activity rule launches MainActivity, so each test gets its own Application storage. StandIn
 * stops any server process it launched after the test. Each test passes the start gates, opens the
 * dialog from the Profile tab, and then checks toasts, dialog text and the view model's
 * licenseCache and dialog fields.
 */
package com.fendatra.novel

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val standIn = StandIn()

    /**
     * Only apiBase is replaced in the cached licence state, and this happens before the dialog
     * opens, so the dialog's activate and verify calls go to the given address. The final
     * assertion means every caller starts with the dialog already open.
     */
    private fun openLicenceDialogAt(apiBase: String): AppViewModel {
        passStartGates(rule)
        val vm = appViewModel(rule)
        vm.licenseCache = vm.licenseCache.copy(apiBase = apiBase)
        openFromProfile(rule, "软件授权")
        rule.onNodeWithText("软件授权激活").assertExists()
        return vm
    }

    @Test
    fun activateAndVerifyAreRefusedByTheLicenceServerStandIn() {
        // StandIn.start picks a free loopback port and launches the named file with the JVM's own
        // java. It returns only once the port accepts a connection, so the clicks below cannot
        // race the server's start-up.
        val port = standIn.start("LicenseServerStub.java")
        val vm = openLicenceDialogAt("http://127.0.0.1:$port/api.php")
        // Matching only under a dialog ties the check to the dialog's own status text rather than
        // to any other node showing the same words.
        rule.onNode(hasText("未激活") and hasAnyAncestor(isDialog())).assertExists()
        rule.onNodeWithText(vm.licenseService.getDeviceFingerprint()).assertExists()
        dialogField(rule, "请输入支付后获得的 License Key").performTextInput("HORO-TEST-0001")
        clickInDialog(rule, "激活授权")
        waitForText(rule, "激活被拒绝", substring = true)
        // The toast masks the key. Of HORO-TEST-0001, only the first four characters, HORO, are
        // kept, followed by four asterisks.
        assertEquals("License Key HORO**** 激活被拒绝：本地授权服务器替身不签发任何授权。", ShadowToast.getTextOfLatestToast())
        clickInDialog(rule, "校验授权")
        waitForText(rule, "校验被拒绝", substring = true)
        // A refused activation followed by a refused verification leaves the cache inactive with
        // an empty key, so the typed key is never stored.
        assertFalse(vm.licenseCache.isActive)
        assertEquals("", vm.licenseCache.licenseKey)
        rule.onNode(hasText("未激活") and hasAnyAncestor(isDialog())).assertExists()
    }

    @Test
    fun blankKeySendsNoRequestAndTheDialogWillNotCloseWhileInactive() {
        // ServerSocket(0) binds a free port and never answers. It exists only so that
        // receivedConnection can prove no request was sent, and use closes it when the block ends.
        ServerSocket(0).use { server ->
            val vm = openLicenceDialogAt("http://127.0.0.1:${server.localPort}/api.php")
            // With the key field left empty, activation stops at the prompt asking for a key.
            clickInDialog(rule, "激活授权")
            waitForText(rule, "请输入 License Key。")
            // Unbinding with no cached key is refused with its own message.
            clickInDialog(rule, "解绑当前设备")
            waitForText(rule, "当前没有已缓存的 License Key。")
            // receivedConnection waits 500 ms for an accept, so false means neither click opened a
            // connection to the listener.
            assertFalse(receivedConnection(server))
            // The close icon is the dialog's first clickable; back asks the same close action.
            rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onFirst().performScrollTo().performClick()
            assertEquals("请先完成软件授权激活。", ShadowToast.getTextOfLatestToast())
            // Clearing the toast record makes the next assertion prove that the back press raised
            // its own toast, not that it reused the close icon's toast.
            ShadowToast.reset()
            ShadowDialog.getLatestDialog().onBackPressed()
            rule.waitForIdle()
            assertEquals("请先完成软件授权激活。", ShadowToast.getTextOfLatestToast())
            // Neither close attempt changes the root dialog while the licence is inactive.
            assertEquals(RootDialog.SoftwareLicense, vm.dialog)
            rule.onNodeWithText("软件授权激活").assertExists()
        }
    }

    @Test
    fun purchaseOpensThePortalPage() {
        // Only the started intent is checked here, so the default cache's apiBase is left in
        // place.
        openLicenceDialogAt(LicenseCache().apiBase)
        clickInDialog(rule, "购买授权")
        // Robolectric's shadow application records activity starts instead of launching anything,
        // so nextStartedActivity returns the VIEW intent fired by the click.
        val intent = shadowOf(appViewModel(rule).getApplication<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://novel.example/", intent.dataString)
    }

    @Test
    fun anAiEntryStopsAtTheLicenceDialogWithoutAnAiRequest() {
        ServerSocket(0).use { server ->
            passStartGates(rule)
            val vm = appViewModel(rule)
            // The custom model's base URL is the silent local listener, so any AI request the tool
            // sent would show up as a connection.
            val model = CustomAIModel(baseUrl = "http://127.0.0.1:${server.localPort}", modelId = "m", name = "本机模型", apiKey = "k")
            // The model name is set to the custom model's displayName to select it, and a
            // non-empty key is set, so the job cannot be stopped by a missing-key check.
            vm.aiConfig = vm.aiConfig.copy(model = model.displayName, apiKey = "k", customModels = listOf(model))
            rule.onNodeWithText("工作台").performClick()
            // The workbench's first scrollable list is scrolled until the naming tool entry is in
            // view.
            rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(CreativeToolType.NAMING.title, substring = true))
            rule.onNode(hasText(CreativeToolType.NAMING.title, substring = true) and hasClickAction()).performClick()
            rule.waitForIdle()
            clickInDialog(rule, "立即生成")
            // Asking to generate opens the licence dialog in place of the job.
            waitForText(rule, "软件授权激活")
            assertEquals(RootDialog.SoftwareLicense, vm.dialog)
            assertFalse(receivedConnection(server))
        }
    }
}
