/*
 * Walks the first-run consent gateway. The continue button does nothing until the agreement box is
 * ticked, and a document chip opens that document over the gateway. After agreement, the main
 * screen appears, and it is shown again, without the gateway, once the activity is recreated.
 */
package com.fendatra.novel

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun consentGatewayLeadsToMainScreenAndIsRemembered() {
        waitForAppState(rule)
        // Without the box ticked the button does nothing.
        rule.onNodeWithText("同意并继续").performClick()
        rule.onNodeWithText("服务协议与隐私政策").assertExists()
        // A document chip shows the document; its close icon returns to the gateway.
        rule.onNodeWithText("《隐私政策》").performClick()
        rule.onNodeWithText(privacyPolicyDocument.summary).assertExists()
        // In the document view, the first clickable node is its close icon.
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        passStartGates(rule)
        rule.onNodeWithText("工作台").assertExists()
        // recreate tears down and rebuilds the activity, after which the main screen must appear
        // without the gateway.
        rule.activityRule.scenario.recreate()
        waitForAppState(rule)
        rule.onNodeWithText("工作台").assertExists()
        rule.onAllNodesWithText("服务协议与隐私政策").assertCountEquals(0)
    }
}
