/*
 * Exercises session export to Markdown and PDF, document export to PDF, and the export dialog. The
 * export helper runs exportSession the way the detail screen does, with a fixed summary, a
 * three-line transcript, names for speakers 0 and 1, and English labels. It then waits for the
 * snackbar and returns its message, which is built from the success or failure format string with
 * the file name. Files are read back, Markdown as plain text and PDF through PdfReader and
 * PdfTextExtractor, to check which sections and lines were written.
 */
package ai.garvozo.export

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.export.ExportDialog
import ai.garvozo.feature.export.ExportFormat
import ai.garvozo.feature.export.ExportSections
import ai.garvozo.feature.export.PdfExportService
import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.feature.history.data.Topic
import ai.garvozo.feature.history.view.exportSession
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SessionExportTest {
    /**
     * Each test instance gets its own temp directory, and each test reads back only the files it
     * wrote there.
     */
    private val dir = createTempDirectory("export").toFile()
    /**
     * The summary names SPEAKER_0, which the export replaces with the mapped name Ana.
     */
    private val summary = SummaryDto(
        "s1", "session1", "COMPLETED", title = "Roadmap sync", summary = "[SPEAKER_0] wants the release in May.",
        topics = listOf(Topic("Release date", "Moved to May.")), createdAt = "2026-02-05T10:00:00Z", updatedAt = "2026-02-05T11:00:00Z",
    )
    /**
     * The last two lines are both from speaker 1, the second in a non-Latin script, to check that
     * they merge under one heading and that such text survives; 65 000 ms is formatted as
     * 00:01:05.
     */
    private val transcript = listOf(
        TranscriptSegmentDto(0, "Welcome everyone.", 0, 4_000),
        TranscriptSegmentDto(1, "The roadmap is late.", 65_000, 69_000),
        TranscriptSegmentDto(1, "مرحبا بالجميع.", 70_000, 72_000),
    )
    /**
     * The labels are passed by position, so their order must match PdfLabels' parameters.
     */
    private val labels = PdfExportService.PdfLabels(
        "Untitled", "Date", "Summary", "Topics", "Keywords", "Timeline", "Transcript", "Type", "Language",
        "Sentiment", "Key topic", "Tags", "People", "Blockers", "Action items", "Decisions", "Follow-up", "Speakers",
    )

    /** Exports as the detail screen does and returns the snackbar message it shows. */
    private fun export(format: ExportFormat, file: File, sections: ExportSections = ExportSections()): String = runBlocking {
        val host = SnackbarHostState()
        // exportSession runs in a child job because showing the snackbar suspends until the
        // snackbar is dismissed, which never happens in this test.
        val job = launch {
            exportSession(format, file, summary, transcript, emptyList(), emptyList(), mapOf(0 to "Ana", 1 to "Bruno"),
                labels, sections, host, "Exported %s", "Export failed: %s")
        }
        // Polls every 20 ms, for up to 20 seconds, until a snackbar is showing, then takes its
        // text.
        val message = withTimeout(20_000) { while (host.currentSnackbarData == null) delay(20); host.currentSnackbarData!!.visuals.message }
        // Cancelling ends the still-suspended snackbar call so that runBlocking can return.
        job.cancel()
        message
    }

    @Test
    fun `Markdown holds the chosen sections, speakers and times`() {
        val file = File(dir, "s.md")
        // Topics and analysis are switched off, so the topic title must not appear in the file.
        assertEquals("Exported s.md", export(ExportFormat.MARKDOWN, file, ExportSections(topics = false, analysis = false)))
        val md = file.readText()
        assertContains(md, "# Roadmap sync")
        // SPEAKER_0 has been replaced by Ana from the speaker map.
        assertContains(md, "## Summary\n\nAna wants the release in May.")
        assertContains(md, "**Bruno (00:01:05)**\n\nThe roadmap is late.\nمرحبا بالجميع.")
        assertFalse("Release date" in md)
    }

    @Test
    fun `PDF text holds the summary, the date and the transcript lines`() {
        val file = File(dir, "s.pdf")
        assertEquals("Exported s.pdf", export(ExportFormat.PDF, file))
        val reader = PdfReader(file.path)
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        assertContains(text, "Ana wants the release in May.")
        // Only the part of the formatted date before the first comma is checked, so the time part
        // does not affect the match.
        assertContains(text, "Date: ${PdfExportService.formatDateTime(summary.createdAt).substringBefore(",")}")
        // Topics are on by default, so the topic title appears in the PDF.
        assertContains(text, "Release date")
        for (line in transcript) assertContains(text, line.text)
    }

    @Test
    fun `a write into an unwritable folder is reported as a failure`() {
        // A plain file used as a parent folder makes every write fail, and each export format must
        // report that failure through the snackbar.
        val notADir = File(dir, "plain").apply { writeText("x") }
        for (format in ExportFormat.entries) assertTrue(export(format, File(notADir, "s")).startsWith("Export failed: "))
    }

    @Test
    fun `a document exports to PDF with its markdown rendered`() = runBlocking {
        val file = File(dir, "d.pdf")
        val content = "# Minutes\n\n- Ship **in May**\n- Hire two people"
        // isSuccess is checked first so that a failed export shows up here and not as an
        // unreadable file below.
        assertTrue(PdfExportService.exportDocumentToPdf(file, "Sync minutes", "MINUTES", content, labelType = "Type", labelEmpty = "Empty").isSuccess)
        val text = PdfTextExtractor(PdfReader(file.path)).getTextFromPage(1)
        // The markdown marks are gone: the heading and the bold run appear as plain text in the
        // PDF.
        for (s in listOf("Sync minutes", "MINUTES", "Minutes", "Ship in May", "Hire two people")) assertContains(text, s)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the export dialog needs a section and hands over the chosen format and sections`() = runComposeUiTest {
        var chosen: Pair<ExportFormat, ExportSections>? = null
        setContent { ExportDialog(onDismiss = {}, onConfirm = { f, s -> chosen = f to s }) }
        val boxes = onAllNodes(isToggleable())
        // Unticking all six section boxes leaves nothing to export, so the Export button is
        // disabled.
        repeat(6) { boxes[it].performClick() }
        onNodeWithText("Export").assertIsNotEnabled()
        // Ticking the sixth box again enables Export; the second selectable option is Markdown, so
        // only the last section flag is true in the result.
        boxes[5].performClick()
        onAllNodes(isSelectable())[1].performClick()
        onNodeWithText("Export").performClick()
        assertEquals(ExportFormat.MARKDOWN to ExportSections(false, false, false, false, false, true), chosen)
    }
}
