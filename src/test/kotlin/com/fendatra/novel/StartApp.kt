package com.fendatra.novel

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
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
 * first screen and saves a picture of it. Run it with -Dtest=StartApp (not part of the plain run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(10_000) { rule.activity.window.decorView.isAttachedToWindow }
        waitForAppState(rule)
        val tree = rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
        Regex("""Text = '\[(.*?)]'""").findAll(tree).forEach { println(it.groupValues[1]) }
        val file = File("target/start-screen.png")
        file.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${file.absolutePath}")
    }
}
