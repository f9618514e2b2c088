/*
 * Robolectric UI tests for backup, import and export, driven through MainActivity's Compose UI on
 * a fixed 411x891dp screen. Each test seeds the view model with one three-chapter novel and opens
 * Profile → 备份与恢复. It then either reads the file handed to the share intent or feeds a file back
 * as the document picker's result. The export checks confirm that the title and every chapter
 * heading and body appear in order in TXT, Word and PDF output. The PDF check relies on
 * TextPdfDocumentShadow, which writes the drawn text instead of real PDF bytes.
 */
package com.fendatra.novel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackupExportTest {
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The chain fixes the order of the rules. FreshViewModelFactory is outermost and
     * forgetFileProviderRoots comes next, so both wrap the compose rule's activity launch and
     * teardown. The compose rule is applied only through this chain, never as a rule of its own.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshViewModelFactory()).around(forgetFileProviderRoots()).around(rule)

    private lateinit var vm: AppViewModel
    private val novel = toolsTestNovel(count = 3)

    /** Main screen with one three-chapter novel, then Profile → 备份与恢复. */
    private fun openBackupManager() {
        vm = enterMainScreen(rule)
        // The view model state is replaced on the UI thread after the main screen is up and before
        // navigation. The backup screen therefore opens with only this novel and its outlines.
        rule.runOnUiThread {
            vm.novels = listOf(novel)
            vm.outlines = toolsTestOutlines(novel.id, 3)
            vm.selectedNovelId = novel.id
        }
        rule.onNodeWithText("我的").performClick()
        rule.clickText("备份与恢复")
    }

    /** The file a share chooser offered, found in the cache exports folder by the shared uri's name. */
    private fun sharedFile(chooser: Intent?): File {
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // uri ends with the file's name under cacheDir/exports. Any missing extra fails the test
        // through !!.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return File(File(rule.activity.cacheDir, "exports"), uri.lastPathSegment!!)
    }

    /** Picks [text] as a file in the import launcher. */
    private fun importFile(text: String) {
        val file = File(rule.activity.cacheDir, "picked.json").apply { writeText(text) }
        rule.clickText("导入")
        rule.waitForIdle()
        // The import button must start an ACTION_OPEN_DOCUMENT request. The shadow then answers it
        // with RESULT_OK and a file uri for picked.json.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    private fun assertInOrder(text: String) {
        // The expected order is the title, then for each chapter its heading "第N章 夜雾N" followed by
        // its body. single() requires the novel to have exactly one volume.
        val parts = listOf(novel.title) + novel.volumes.single().chapters.flatMap { listOf("第${it.order}章 夜雾${it.order}", it.content) }
        val positions = parts.map { text.indexOf(it) }
        // indexOf finds the first occurrence of each part. Every part must be found and the
        // positions must never decrease; for example, [0, 10, 18, 40] passes while [0, 18, 10]
        // fails.
        assertTrue("$positions in $text", positions.all { it >= 0 } && positions == positions.sorted())
    }

    @Test
    fun exportedBackupRestoresTheNovelsInAFreshViewModel() {
        openBackupManager()
        rule.clickText("导出")
        rule.waitForIdle()
        // This export's chooser is read from the application's started activities, while the
        // format exports below read it from the activity's.
        val json = sharedFile(shadowOf(rule.activity.application).nextStartedActivity).readText()
        val fresh = readyViewModel()
        // The fresh view model is emptied first, so equality afterwards shows that the import
        // alone rebuilt the list, field for field.
        fresh.novels = emptyList()
        fresh.importBackupJson(json)
        assertEquals(listOf(novel), fresh.novels)
    }

    @Test
    fun projectFileImportsAsANewNovelWithItsChapters() {
        openBackupManager()
        importFile(vm.exportProjectJson(novel.id))
        rule.onNodeWithText("导入预览", substring = true).assertExists()
        rule.clickText("确认导入")
        rule.waitForIdle()
        // Importing a project adds a second novel with its own id next to the original. The
        // chapters are compared by content after being sorted by order across all volumes.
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
        // No preview dialog opened, so no "确认导入" node exists anywhere on screen.
        assertEquals(0, rule.onAllNodesWithText("确认导入").fetchSemanticsNodes().size)
        assertEquals(before, vm.novels)
    }

    @Test
    @Config(shadows = [TextPdfDocumentShadow::class])
    fun eachExportFormatWritesTheTitleAndChaptersInOrder() {
        openBackupManager()
        rule.clickText("导出作品（TXT / Word / PDF / 项目 JSON）")
        rule.waitForIdle()
        // Opens one format card, presses its export button and returns the file given to the share
        // intent that the activity started.
        fun export(card: String, button: String): File {
            rule.clickText(card)
            rule.clickText(button)
            rule.waitForIdle()
            return sharedFile(shadowOf(rule.activity).nextStartedActivity)
        }

        assertInOrder(export("TXT 纯文本", "立即导出为 TXT").readText())

        ZipFile(export("Word (.docx)", "立即导出为 Word")).use { zip ->
            assertTrue(zip.getEntry("[Content_Types].xml") != null && zip.getEntry("_rels/.rels") != null)
            // The document is parsed namespace-aware, and textContent joins all the text in
            // document.xml, so the order check spans every paragraph.
            val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("word/document.xml")))
            assertInOrder(document.documentElement.textContent)
        }

        // Robolectric has no PDF backend; the shadow below writes each page's drawn lines instead.
        val pdf = export("PDF 电子书", "立即导出为 PDF").readText()
        assertTrue(pdf.startsWith("%PDF"))
        assertInOrder(pdf)
        // A long chapter runs over several pages; nothing is drawn past a page's bottom margin.
        rule.runOnUiThread {
            vm.novels = listOf(novel.copy(volumes = novel.volumes.map { v ->
                v.copy(chapters = v.chapters.map { it.copy(content = (1..120).joinToString("\n") { n -> "第${n}行" }) })
            }))
        }
        // Each of the three chapters now has 120 lines. Dropping the first split part removes the
        // "%PDF-1.4" header, and more than 3 pages means at least one chapter broke across pages.
        val pages = export("PDF 电子书", "立即导出为 PDF").readText().split("%%Page\n").drop(1)
        assertTrue(pages.size > 3)
        // Each page part ends with a newline, so lines() counts one extra empty entry. A limit of
        // 40 lines therefore allows at most 39 drawn texts per page.
        assertTrue(pages.all { it.lines().size <= 40 })
    }
}

/** Robolectric's PdfDocument has no native side: this one lets it run, and writes a "%PDF" header
 *  then, for each finished page, "%%Page" and the texts drawn on it. */
@Implements(PdfDocument::class)
class TextPdfDocumentShadow {
    @RealObject
    private lateinit var real: PdfDocument
    /**
     * This list holds the drawn texts of each finished page in finish order, kept per shadowed
     * document.
     */
    private val pages = mutableListOf<List<String>>()

    /**
     * Returns a fixed handle of 1 and creates nothing native; the finish-page and close hooks
     * below do nothing.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(document: Long) = Unit

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val canvas = shadowOf(page.canvas)
        // The texts are read from the canvas shadow's draw history before the real finishPage
        // runs. The real method is reached through the @Direct reflector, because calling
        // real.finishPage would be routed back into this shadow.
        pages += (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).text }
        reflector(DirectPdfDocument::class.java, real).finishPage(page)
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        // The chunk buffer goes unused, and the whole output is written at once. It is the header,
        // then one block per page: "%%Page" on its own line, the page's texts one per line, and a
        // closing newline.
        out.write(("%PDF-1.4\n" + pages.joinToString("") { "%%Page\n" + it.joinToString("\n") + "\n" }).toByteArray())
    }

    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            // A canvas handle the legacy Canvas shadow knows, so the page's canvas can be released.
            Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, 0L) as Long
    }

    @ForType(PdfDocument::class)
    interface DirectPdfDocument {
        @Direct
        fun finishPage(page: PdfDocument.Page)
    }
}
