package com.fendatra.novel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackupExportTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: AppViewModel
    private val novel = toolsTestNovel(count = 3)

    /** Main screen with one three-chapter novel, then Profile → 备份与恢复. */
    private fun openBackupManager() {
        passStartGates(rule)
        vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        rule.runOnUiThread {
            vm.novels = listOf(novel)
            vm.outlines = toolsTestOutlines(novel.id, 3)
            vm.selectedNovelId = novel.id
        }
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("备份与恢复").performClick()
        rule.waitForIdle()
    }

    /** The file a share chooser offered, found in the cache exports folder by the shared uri's name. */
    private fun sharedFile(chooser: Intent?): File {
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return File(File(rule.activity.cacheDir, "exports"), uri.lastPathSegment!!)
    }

    /** Picks [text] as a file in the import launcher. */
    private fun importFile(text: String) {
        val file = File(rule.activity.cacheDir, "picked.json").apply { writeText(text) }
        rule.onNodeWithText("导入").performClick()
        rule.waitForIdle()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    private fun assertInOrder(text: String) {
        val parts = listOf(novel.title) + novel.volumes.single().chapters.flatMap { listOf("第${it.order}章 夜雾${it.order}", it.content) }
        val positions = parts.map { text.indexOf(it) }
        assertTrue("$positions in $text", positions.all { it >= 0 } && positions == positions.sorted())
    }

    @Test
    fun exportedBackupRestoresTheNovelsInAFreshViewModel() {
        openBackupManager()
        rule.onNodeWithText("导出").performClick()
        rule.waitForIdle()
        val json = sharedFile(shadowOf(rule.activity.application).nextStartedActivity).readText()
        val fresh = readyViewModel()
        fresh.novels = emptyList()
        fresh.importBackupJson(json)
        assertEquals(listOf(novel), fresh.novels)
    }

    @Test
    fun projectFileImportsAsANewNovelWithItsChapters() {
        openBackupManager()
        importFile(vm.exportProjectJson(novel.id))
        rule.onNodeWithText("导入预览", substring = true).assertExists()
        rule.onNodeWithText("确认导入").performClick()
        rule.waitForIdle()
        assertEquals(2, vm.novels.size)
        val imported = vm.novels.single { it.id != novel.id }
        assertEquals(
            novel.volumes.single().chapters.map { it.content },
            imported.volumes.flatMap { it.chapters }.sortedBy { it.order }.map { it.content }
        )
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已导入项目"))
    }

    @Test
    fun aFileOfNoKnownFormatIsRefusedAndChangesNothing() {
        openBackupManager()
        val before = vm.novels
        importFile("这不是备份文件")
        assertEquals("导入内容无效，请检查是否为完整项目 JSON。", ShadowToast.getTextOfLatestToast())
        assertEquals(0, rule.onAllNodesWithText("确认导入").fetchSemanticsNodes().size)
        assertEquals(before, vm.novels)
    }

    @Test
    fun eachExportFormatWritesTheTitleAndChaptersInOrder() {
        openBackupManager()
        rule.onNodeWithText("导出作品（TXT / Word / PDF / 项目 JSON）").performClick()
        rule.waitForIdle()
        fun export(card: String, button: String): File {
            rule.onNodeWithText(card).performClick()
            rule.onNodeWithText(button).performClick()
            rule.waitForIdle()
            return sharedFile(shadowOf(rule.activity).nextStartedActivity)
        }

        assertInOrder(export("TXT 纯文本", "立即导出为 TXT").readText())

        ZipFile(export("Word (.docx)", "立即导出为 Word")).use { zip ->
            assertTrue(zip.getEntry("[Content_Types].xml") != null && zip.getEntry("_rels/.rels") != null)
            val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("word/document.xml")))
            assertInOrder(document.documentElement.textContent)
        }

        val pdf = export("PDF 电子书", "立即导出为 PDF").readBytes()
        assertEquals("%PDF", String(pdf, 0, 4, Charsets.US_ASCII))
    }
}
