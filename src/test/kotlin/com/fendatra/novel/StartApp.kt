package com.fendatra.novel

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the program as its host does: MainActivity created by Robolectric. Prints the texts of the
 * first screen and saves a picture of it, then agrees to the consent gateway and does the same for
 * the main screen. Run it with -Dtest=StartApp (not part of the plain run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        waitForAppState(rule)
        show("start-screen")
        rule.onNodeWithText("我已阅读并同意上述全部协议").performClick()
        rule.onNodeWithText("同意并继续").performClick()
        rule.waitForIdle()
        show("start-main")
    }

    private fun show(name: String) {
        println("---- $name")
        val tree = rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
        Regex("""Text = '\[(.*?)]'""").findAll(tree).forEach { println(it.groupValues[1]) }
        val file = File("target/$name.png")
        file.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${file.absolutePath}")
    }
}
