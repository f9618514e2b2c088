package com.fendatra.novel

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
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
