/*
 * Tests the model settings dialog: adding a custom model, testing its connection against a local
 * AI server launched by StandIn, saving settings, and the failure dialog that leads back to
 * settings. The helpers are meant to be used in order. openSettings opens the dialog;
 * addCustomModel fills and submits the add form; selectModel swaps the selected model through its
 * dropdown; testConnectionUntilToast waits for a given toast. Several waits idle Robolectric's
 * main looper by hand, because posted work only runs when it is idled. Plain ServerSocket
 * listeners show that refused input sends nothing.
 */
package com.fendatra.novel

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModelSettingsTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val standIn = StandIn()

    private fun openSettings(): AppViewModel {
        passStartGates(rule)
        openFromProfile(rule, "大模型设置")
        rule.onNodeWithText("模型设置").assertExists()
        return appViewModel(rule)
    }

    /**
     * Each field is found by its placeholder. After the form opens, two clickables show the add
     * text, and onLast takes the later one, which is the form's confirm button.
     */
    private fun addCustomModel(baseUrl: String, modelId: String, name: String, key: String) {
        clickInDialog(rule, "添加模型")
        dialogField(rule, "https://api.openai.com/v1").performTextInput(baseUrl)
        dialogField(rule, "输入模型 ID").performTextInput(modelId)
        dialogField(rule, "未设置时默认显示模型 ID").performTextInput(name)
        dialogField(rule, "请输入 API 密钥").performTextInput(key)
        rule.onAllNodes(hasText("添加模型") and hasClickAction()).onLast().performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * The current argument must be the text the model selector shows right now. For a fresh state
     * that is deepseek-v4-flash.
     */
    private fun selectModel(current: String, name: String) {
        clickInDialog(rule, current)
        rule.onNodeWithText(name).performClick()
        rule.waitForIdle()
    }

    private fun testConnectionUntilToast(expected: String) {
        // Clearing the toast record first means an older toast with the same text cannot satisfy
        // the wait.
        ShadowToast.reset()
        clickInDialog(rule, "测试连接")
        // The main looper is idled inside each poll so the connection result can post its toast.
        // The wait gives up after 20 seconds.
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == expected
        }
    }

    @Test
    fun connectionTestReachesTheStandInInBothFormats() {
        // The extra argument is the key the server is started with. A custom model carrying any
        // other key gets HTTP 401, as the next test shows.
        val port = standIn.start("AiProviderStub.java", "sk-stand-in")
        val vm = openSettings()
        addCustomModel("http://127.0.0.1:$port", "stub-chat", "本地替身", "sk-stand-in")
        selectModel("deepseek-v4-flash", "本地替身")
        testConnectionUntilToast("本地替身 连接成功。")

        clickInDialog(rule, "自定义模型")
        // The list scrolls inside the dialog's own scroll; bring its bottom into view first.
        rule.onNode(hasText("保存设置") and hasAnyAncestor(isDialog())).performScrollTo()
        rule.onNodeWithContentDescription("编辑").performClick()
        // The API format is switched from the OpenAI Chat Completions setting to Anthropic
        // Messages, and the same local server answers both.
        clickInDialog(rule, "OpenAI Chat Completions")
        rule.onNodeWithText("Anthropic Messages").performClick()
        clickInDialog(rule, "保存模型")
        testConnectionUntilToast("本地替身 连接成功。")

        clickInDialog(rule, "保存设置")
        rule.waitForIdle()
        assertEquals(AI_API_FORMAT_ANTHROPIC, vm.aiConfig.selectedCustomModel?.apiFormat)
        // The saved settings stream through the same client the AI jobs use.
        val chunks = StringBuilder()
        var reply: AIClient.CompletionResult? = null
        // launch on Dispatchers.Main only queues work on the main looper, so the loop below idles
        // it every 10 ms until reply is set.
        CoroutineScope(Dispatchers.Main).launch {
            reply = AIClient().completeStreamingDetailed(vm.aiConfig, "", "写一句开场白") { chunks.append(it) }
        }
        while (reply == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The server prefixes the prompt with a fixed marker. The streamed chunks joined together
        // must equal the final content exactly.
        assertEquals("「回复」写一句开场白", reply?.content)
        assertEquals("「回复」写一句开场白", chunks.toString())
    }

    @Test
    fun aWrongKeyShowsTheClientsHttpErrorMessage() {
        val port = standIn.start("AiProviderStub.java", "sk-right")
        val vm = openSettings()
        // The model's key differs from the one the server was started with.
        addCustomModel("http://127.0.0.1:$port", "stub-chat", "错钥匙", "sk-wrong")
        selectModel("deepseek-v4-flash", "错钥匙")
        clickInDialog(rule, "测试连接")
        waitForText(rule, "HTTP 401", substring = true)
        // The failure message names the host and the status code before its hint about the key.
        assertTrue(vm.aiFailureMessage!!.startsWith("原因：127.0.0.1 拒绝请求（HTTP 401），API Key 无效"))
        // Dismissing the failure dialog clears aiFailureMessage and returns to the still-open
        // settings dialog.
        clickInDialog(rule, "知道了")
        rule.waitForIdle()
        assertNull(vm.aiFailureMessage)
        rule.onNodeWithText("模型设置").assertExists()
    }

    @Test
    fun badInputIsRefusedBeforeAnyRequest() {
        ServerSocket(0).use { server ->
            val vm = openSettings()
            // An ftp address is refused by the add form's own check, which shows the message
            // asserted next and keeps the form open.
            addCustomModel("ftp://127.0.0.1:${server.localPort}", "m", "本机", "k")
            rule.onNodeWithText("请输入有效的 HTTP/HTTPS 请求地址，不要包含用户名、密码或片段。").assertExists()
            // The address field is found by the text it now holds, then rewritten to an http
            // address on the same listener.
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()) and hasText("ftp://", substring = true))
                .performScrollTo().performTextReplacement("http://127.0.0.1:${server.localPort}")
            rule.onAllNodes(hasText("添加模型") and hasClickAction()).onLast().performScrollTo().performClick()
            rule.waitForIdle()
            selectModel("deepseek-v4-flash", "本机")
            // The key field is the settings dialog's only text field while the prompt is collapsed.
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performScrollTo().performTextReplacement("")
            clickInDialog(rule, "测试连接")
            waitForText(rule, "请先输入 本机 API Key", substring = true)
            // The message has a reason line and a solution line separated by a newline, and it
            // names the model by its display name.
            assertEquals("原因：未配置 API Key。\n解决办法：请先输入 本机 API Key。", vm.aiFailureMessage)
            assertFalse(receivedConnection(server))
        }
    }

    @Test
    fun savedSettingsSurviveANewViewModel() {
        val vm = openSettings()
        selectModel("deepseek-v4-flash", "kimi-k2.6")
        // The key field's placeholder names the provider of the selected model.
        dialogField(rule, "请输入 Kimi API Key").performTextInput("sk-kimi-1")
        // Expanding the system prompt section reveals its text field, which is found by a phrase
        // from its default prompt.
        clickInDialog(rule, "系统提示词")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()) and hasText("资深职业小说家", substring = true))
            .performScrollTo().performTextReplacement("只写短句。")
        clickInDialog(rule, "保存设置")
        rule.waitForIdle()
        assertEquals("Kimi 设置已保存。", ShadowToast.getTextOfLatestToast())
        // A successful save closes the settings dialog.
        assertEquals(RootDialog.None, vm.dialog)
        vm.flushPersistedStateNow()
        // A new view model over the same application storage loads what was saved.
        val fresh = AppViewModel(vm.getApplication())
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            fresh.appStateReady
        }
        val saved = fresh.aiConfig
        assertEquals("Kimi", saved.providerName)
        assertEquals("kimi-k2.6", saved.model)
        // The base URL comes from the Kimi preset picked in the dropdown, since no address was
        // typed.
        assertEquals("https://api.moonshot.cn/v1", saved.baseUrl)
        assertEquals("sk-kimi-1", saved.apiKey)
        // The key is stored both as the current key and under the provider's name.
        assertEquals("sk-kimi-1", saved.apiKeysByProvider["Kimi"])
        assertEquals("只写短句。", saved.systemPrompt)
    }

    @Test
    fun aStoryPlanErrorRaisesTheFailureDialogWhichLeadsToModelSettings() {
        passStartGates(rule)
        val vm = appViewModel(rule)
        // Setting the error text and raising storyPlanErrorSeq together bring up the failure
        // dialog with that text.
        vm.storyPlan = vm.storyPlan.copy(errorMessage = "原因：策划生成失败。")
        vm.storyPlanErrorSeq += 1
        waitForText(rule, "原因：策划生成失败。")
        clickInDialog(rule, "去模型设置")
        rule.waitForIdle()
        rule.onNodeWithText("模型设置").assertExists()
        assertNull(vm.aiFailureMessage)
        // After the button is pressed, acknowledgedStoryPlanErrorSeq has caught up with
        // storyPlanErrorSeq.
        assertEquals(vm.storyPlanErrorSeq, vm.acknowledgedStoryPlanErrorSeq)
    }
}
