package com.fendatra.novel

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** A view model whose stored state has been loaded, as the app's start does. */
fun readyViewModel(): AppViewModel {
    val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
    val deadline = System.currentTimeMillis() + 10_000
    while (!vm.appStateReady && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    check(vm.appStateReady)
    return vm
}

/** Waits, in the activity, until the stored state is loaded and the first screen is drawn. */
fun waitForAppState(rule: AndroidComposeTestRule<*, MainActivity>) {
    rule.waitUntil(10_000) {
        rule.onAllNodesWithText("服务协议与隐私政策").fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithText("工作台").fetchSemanticsNodes().isNotEmpty()
    }
}

/** Agrees to the consent gateway and skips the new-user guide: the state a returning user starts from. */
fun passStartGates(rule: AndroidComposeTestRule<*, MainActivity>) {
    waitForAppState(rule)
    rule.onNodeWithText("我已阅读并同意上述全部协议").performClick()
    rule.onNodeWithText("同意并继续").performClick()
    rule.waitForIdle()
    if (rule.onAllNodesWithText("跳过引导").fetchSemanticsNodes().isNotEmpty()) {
        rule.onNodeWithText("跳过引导").performClick()
    }
    rule.waitForIdle()
}

/**
 * AndroidViewModelFactory keeps the first test's Application in a static, so later tests' view
 * models would read the first test's preferences and database. Dropping it before the activity
 * starts gives each test its own.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}

/**
 * Starts `java stubs/<file> PORT args...` on a free loopback port, waits until it listens, and
 * stops it after the test.
 */
class StandIn : ExternalResource() {
    private var process: Process? = null

    fun start(file: String, vararg args: String): Int {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(java, "stubs/$file", port.toString(), *args)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        process = started
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                Socket("127.0.0.1", port).close()
                return port
            } catch (e: java.io.IOException) {
                check(started.isAlive && System.currentTimeMillis() < deadline) { "$file did not start" }
                Thread.sleep(100)
            }
        }
    }

    override fun after() {
        process?.destroy()
    }
}

/** True when something connected to [socket] within a short wait. */
internal fun receivedConnection(socket: ServerSocket): Boolean {
    socket.soTimeout = 500
    return try {
        socket.accept().close()
        true
    } catch (e: SocketTimeoutException) {
        false
    }
}

internal fun appViewModel(rule: AndroidComposeTestRule<*, MainActivity>): AppViewModel =
    ViewModelProvider(rule.activity)[AppViewModel::class.java]

/** The main screen's Profile tab, then the entry titled [title] there. */
internal fun openFromProfile(rule: AndroidComposeTestRule<*, MainActivity>, title: String) {
    rule.onNodeWithText("我的").performClick()
    rule.waitForIdle()
    rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(title))
    rule.onNode(hasText(title) and hasClickAction()).performClick()
    rule.waitForIdle()
}

/** Scrolls the dialog to the clickable node showing [text] and clicks it. */
internal fun clickInDialog(rule: AndroidComposeTestRule<*, MainActivity>, text: String) {
    rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performScrollTo().performClick()
    rule.waitForIdle()
}

/** The text field in a dialog that shows [placeholder] while empty. */
internal fun dialogField(rule: AndroidComposeTestRule<*, MainActivity>, placeholder: String): SemanticsNodeInteraction =
    rule.onNode(hasSetTextAction() and hasText(placeholder) and hasAnyAncestor(isDialog())).performScrollTo()

internal fun waitForText(rule: AndroidComposeTestRule<*, MainActivity>, text: String, substring: Boolean = false) {
    rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}
