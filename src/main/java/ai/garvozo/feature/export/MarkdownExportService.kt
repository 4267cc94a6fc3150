/*
 * Builds a Markdown document from a stored summary, its transcript, keyword hits, partial timeline
 * summaries and speaker names, then writes it to a file as UTF-8. One suspending function runs on
 * the IO dispatcher and appends each section to a single StringBuilder in a fixed order. The file
 * is written only after the whole text is built. A section appears only when its ExportSections
 * flag is on and its data is non-empty. Labels, date and duration formatting, speaker-tag
 * processing and sanitizing all come from PdfExportService, which ties this output to the PDF
 * export's helpers.
 */
package ai.garvozo.feature.export

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.history.data.SummaryDto
import java.io.File
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Servicio que genera documentos Markdown desde SummaryDto.
 * Incluye encabezado, resumen, topics, analisis, keywords, timeline y
 * transcripcion, segun las secciones activas en ExportSections.
 */
object MarkdownExportService {

    /**
     * Returns a successful Result after the write. Any exception thrown while building or writing
     * becomes a failed Result instead of propagating. If the failure happens before the write, the
     * file is never touched.
     */
    suspend fun exportToMarkdown(
        file: File,
        summary: SummaryDto,
        transcript: List<TranscriptSegmentDto>,
        keywords: List<HistoryRepository.KeywordMatchDto>,
        timeline: List<PartialSummaryDto>,
        speakerNames: Map<Int, String>,
        labels: PdfExportService.PdfLabels,
        sections: ExportSections = ExportSections()
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val sb = StringBuilder()

            // --- TITLE ---
            val title = summary.title ?: labels.untitled
            // Only a null title falls back to labels.untitled; a blank title is still printed as
            // an empty heading.
            sb.appendLine("# $title")
            val formattedDate = PdfExportService.formatDateTime(summary.createdAt)
            sb.appendLine("*${labels.date}: $formattedDate*")
            sb.appendLine()

            // --- SUMMARY ---
            if (sections.summary && !summary.summary.isNullOrBlank()) {
                sb.appendLine("## ${labels.summary}")
                sb.appendLine()
                // Speaker tags are processed with speakerNames before sanitizing, and the topic
                // and timeline sections use the same order.
                val processedSummary = PdfExportService.processSpeakerTags(summary.summary, speakerNames)
                sb.appendLine(PdfExportService.sanitizeText(processedSummary))
                sb.appendLine()

                // The key topic and the metadata line sit inside the summary block, so they are
                // dropped whenever the summary section is off or the summary text is blank.
                if (!summary.keyTopic.isNullOrBlank()) {
                    sb.appendLine("> **${labels.keyTopic}:** ${summary.keyTopic}")
                    sb.appendLine()
                }

                // Each part appears only if its field is non-null. A non-null
                // labels.typeDisplayName replaces the raw type value. For example, a type and a
                // sentiment without a language give "> Type: X | Sentiment: Y".
                val metaParts = listOfNotNull(
                    summary.type?.let { "${labels.type}: ${labels.typeDisplayName ?: it}" },
                    summary.language?.let { "${labels.language}: $it" },
                    summary.sentiment?.let { "${labels.sentiment}: $it" }
                )
                if (metaParts.isNotEmpty()) {
                    sb.appendLine("> ${metaParts.joinToString(" | ")}")
                    sb.appendLine()
                }
            }

            // --- TOPICS ---
            if (sections.topics && summary.topics.isNotEmpty()) {
                sb.appendLine("## ${labels.topics}")
                sb.appendLine()
                for (topic in summary.topics) {
                    sb.appendLine("### ${topic.title}")
                    val processedDescription = PdfExportService.processSpeakerTags(topic.description, speakerNames)
                    sb.appendLine(PdfExportService.sanitizeText(processedDescription))
                    sb.appendLine()
                }
            }

            // --- BLOCKERS ---
            if (sections.analysis && summary.blockers.isNotEmpty()) {
                sb.appendLine("## ${labels.blockers}")
                sb.appendLine()
                for (blocker in summary.blockers) {
                    sb.appendLine("- $blocker")
                }
                sb.appendLine()
            }

            // --- ACTION ITEMS ---
            if (sections.analysis && summary.actionItems.isNotEmpty()) {
                sb.appendLine("## ${labels.actionItems}")
                sb.appendLine()
                for (item in summary.actionItems) {
                    // These "Owner" and "Deadline" prefixes are fixed English text, not taken from
                    // labels. A task with only an owner renders as "- Task (Owner: team)", and a
                    // task with neither renders as the bare task.
                    val metaParts = listOfNotNull(
                        item.owner?.let { "Owner: $it" },
                        item.deadline?.let { "Deadline: $it" }
                    )
                    val meta = metaParts.joinToString(", ")
                    val text = if (meta.isNotEmpty()) "${item.task} ($meta)" else item.task
                    sb.appendLine("- $text")
                }
                sb.appendLine()
            }

            // --- DECISIONS ---
            if (sections.analysis && summary.decisions.isNotEmpty()) {
                sb.appendLine("## ${labels.decisions}")
                sb.appendLine()
                for (decision in summary.decisions) {
                    sb.appendLine("- $decision")
                }
                sb.appendLine()
            }

            // --- FOLLOW-UP QUESTIONS ---
            if (sections.analysis && summary.followUpQuestions.isNotEmpty()) {
                sb.appendLine("## ${labels.followUp}")
                sb.appendLine()
                for (q in summary.followUpQuestions) {
                    sb.appendLine("- $q")
                }
                sb.appendLine()
            }

            // --- TAGS ---
            if (sections.analysis && summary.tags.isNotEmpty()) {
                sb.appendLine("**${labels.tags}:** ${summary.tags.joinToString(", ")}")
                sb.appendLine()
            }

            // --- MENTIONED PEOPLE ---
            if (sections.analysis && summary.mentionedPeople.isNotEmpty()) {
                sb.appendLine("**${labels.mentionedPeople}:** ${summary.mentionedPeople.joinToString(", ")}")
                sb.appendLine()
            }

            // --- SPEAKER STATS ---
            if (sections.analysis) {
                // Values are multiplied by 100 and truncated, so 0.256 shows as 25%. Rows run from
                // largest to smallest share. Speaker keys are printed as stored and are not mapped
                // through speakerNames.
                val stats = summary.speakerStats
                if (!stats.isNullOrEmpty()) {
                    sb.appendLine("## ${labels.speakerStats}")
                    sb.appendLine()
                    sb.appendLine("| Speaker | % |")
                    sb.appendLine("|---------|---|")
                    val sorted = stats.entries.sortedByDescending { it.value }
                    for ((speaker, percent) in sorted) {
                        val pct = (percent * 100).toInt()
                        sb.appendLine("| $speaker | $pct% |")
                    }
                    sb.appendLine()
                }
            }

            // --- KEYWORDS ---
            if (sections.keywords && keywords.isNotEmpty()) {
                sb.appendLine("## ${labels.keywords}")
                sb.appendLine()
                // Keyword timestamps are turned into offsets from the call start, falling back to
                // createdAt. For example, a start of 10:00:00Z and a keyword at 10:01:30Z give
                // 90000 ms. If parsing fails, recStartMs is 0 and the raw timestamps are formatted
                // as they are.
                val recStartMs = try {
                    val startIso = summary.callStartedAt ?: summary.createdAt
                    Instant.parse(startIso).toEpochMilli()
                } catch (e: Exception) {
                    0L
                }
                for (kw in keywords) {
                    val relativeMs = if (recStartMs > 0) kw.timestamp - recStartMs else kw.timestamp
                    // Keywords stamped before the start would give a negative offset, so they are
                    // clamped to zero.
                    val ms = relativeMs.coerceAtLeast(0L)
                    val timeStr = PdfExportService.formatDuration(ms)
                    sb.appendLine("- **${kw.keyword}** ($timeStr)")
                }
                sb.appendLine()
            }

            // --- TIMELINE ---
            if (sections.timeline && timeline.isNotEmpty()) {
                sb.appendLine("## ${labels.timeline}")
                sb.appendLine()
                for (item in timeline) {
                    // Timeline items already carry audio offsets, so nothing is subtracted here,
                    // unlike the keyword section.
                    val startStr = PdfExportService.formatDuration(item.startAudioTimeMs)
                    val endStr = PdfExportService.formatDuration(item.endAudioTimeMs)
                    val timeRange = "$startStr - $endStr"
                    sb.appendLine("### [$timeRange]")
                    val processedTimeline = PdfExportService.processSpeakerTags(item.summary, speakerNames)
                    sb.appendLine(PdfExportService.sanitizeText(processedTimeline))
                    sb.appendLine()
                }
            }

            // --- TRANSCRIPTION ---
            if (sections.transcript && transcript.isNotEmpty()) {
                sb.appendLine("---")
                sb.appendLine()
                sb.appendLine("## ${labels.transcript}")
                sb.appendLine()
                // Starting at -1 makes the first segment open a header, unless its speakerId is
                // itself -1. After that, consecutive segments by one speaker share a single header
                // showing the first segment's start time.
                var lastSpeakerId = -1
                for (segment in transcript) {
                    // A speaker missing from speakerNames is shown as "Speaker" plus its numeric
                    // id.
                    val speakerName = speakerNames[segment.speakerId] ?: "Speaker ${segment.speakerId}"
                    val timeStr = PdfExportService.formatDuration(segment.startTimeMs)

                    if (segment.speakerId != lastSpeakerId) {
                        sb.appendLine()
                        sb.appendLine("**${speakerName} ($timeStr)**")
                        sb.appendLine()
                        lastSpeakerId = segment.speakerId
                    }
                    sb.appendLine(PdfExportService.sanitizeText(segment.text))
                }
            }

            // writeText replaces any existing content of the file in one call.
            file.writeText(sb.toString(), Charsets.UTF_8)
        }
    }
}
