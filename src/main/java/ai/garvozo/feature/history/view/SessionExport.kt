/*
 * Writes one session's summary, transcript, keyword matches and timeline to the given file with
 * the exporter chosen by format, then reports the outcome in a snackbar. The success and error
 * messages come from caller-supplied format strings.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.export.ExportFormat
import ai.garvozo.feature.export.ExportSections
import ai.garvozo.feature.export.MarkdownExportService
import ai.garvozo.feature.export.PdfExportService
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.history.data.SummaryDto

import androidx.compose.material3.SnackbarHostState

import java.io.File

/**
 * Exports a session to PDF or Markdown and shows the appropriate snackbar message.
 */
internal suspend fun exportSession(
    format: ExportFormat,
    file: File,
    summary: SummaryDto,
    transcriptData: List<TranscriptSegmentDto>,
    matchesData: List<HistoryRepository.KeywordMatchDto>,
    timelineData: List<PartialSummaryDto>,
    speakerNames: Map<Int, String>,
    labels: PdfExportService.PdfLabels,
    sections: ExportSections,
    snackbarHostState: SnackbarHostState,
    successFormat: String,
    exportErrorFormat: String
) {
    // Both exporters take the same arguments and their result goes through the same
    // onSuccess/onFailure handling.
    val result = when (format) {
        ExportFormat.PDF -> PdfExportService.exportToPdf(
            file, summary, transcriptData,
            matchesData, timelineData,
            speakerNames, labels, sections
        )
        ExportFormat.MARKDOWN -> MarkdownExportService.exportToMarkdown(
            file, summary, transcriptData,
            matchesData, timelineData,
            speakerNames, labels, sections
        )
    }
    // showSnackbar suspends until the snackbar is dismissed, so this function returns only after
    // the message is gone.
    result.onSuccess {
        // Only the file name, not its path, fills the success format. A failure with a null
        // message fills the error format with an empty string.
        snackbarHostState.showSnackbar(successFormat.format(file.name))
    }.onFailure { e ->
        snackbarHostState.showSnackbar(exportErrorFormat.format(e.message ?: ""))
    }
}
