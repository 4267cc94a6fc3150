/*
 * Writes a titled A4 PDF to the file on the IO dispatcher, returning any thrown error as a failed
 * Result. Steps run in order: page event, open, title, formatted subtitle, divider, body, close.
 * On failure an opened stream is closed and the partial file deleted.
 */
package ai.garvozo.feature.export

import com.lowagie.text.Document
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream

// Blocking PDF writing runs on the IO dispatcher.
@Suppress("InjectDispatcher", "BlockingMethodInNonBlockingContext")
internal suspend fun PdfExportService.exportDocumentToPdf(
    file: File,
    title: String,
    labelType: String,
    docType: String,
    content: String?,
    labelEmpty: String,
): Result<Unit> {
    // Blank content gets the empty-state label instead of the Markdown renderer.
    return withContext(Dispatchers.IO) {
        // Held outside runCatching so the failure handler can reach it.
        var stream: FileOutputStream? = null
        runCatching {
            val document = Document(PageSize.A4, 50f, 50f, 45f, 50f)
            val writer = PdfWriter.getInstance(document, FileOutputStream(file).also { stream = it })
            // Set before open() so the first page gets it too.
            writer.pageEvent = PdfExportService.CorporatePageEvent(title)

            document.open()

            val docTitle = Paragraph(
                makePhrase(title, 20f, bold = true, color = NAVY),
            ).apply { spacingAfter = 4f }
            document.add(docTitle)

            // labelType is a format pattern, and docType fills its placeholder.
            val docSubtitle = Paragraph(
                makePhrase(
                    labelType.format(docType),
                    9f, color = TEXT_SECONDARY,
                ),
            ).apply { spacingAfter = 12f }
            document.add(docSubtitle)

            addDivider(document)

            if (content.isNullOrBlank()) {
                addBodyText(document, labelEmpty)
            } else {
                renderMarkdown(document, content)
            }

            document.close()
        }.onFailure {
            // Null when FileOutputStream threw, so nothing is closed or deleted then.
            stream?.let { it.close(); file.delete() }
        }
    }
}
