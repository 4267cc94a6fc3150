/*
 * Writes a PDF report of one summarized call to a file, using the OpenPDF (com.lowagie) API and
 * the shared styles and helpers on PdfExportService. The constructor receives every input
 * ready-made, and export() opens an A4 document, writes a navy title header, then appends sections
 * in a fixed order: key topic, summary, badges, topics, blockers, action items, decisions,
 * follow-ups, tags, people, speaker stats, keywords, timeline and transcript. Each section is
 * gated by a flag in ExportSections and is skipped when its data is empty. The outcome comes back
 * as a Result, and on failure the opened stream is closed and the partial file deleted. The two
 * private helpers build the cells of the action-item table.
 */
package ai.garvozo.feature.export

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.history.data.SummaryDto
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import java.awt.Color
import java.io.File
import java.io.FileOutputStream

/**
 * Holds one export's inputs: speakerNames maps numeric speaker ids to display names, and the
 * keyword, timeline and transcript lists are printed in the order given.
 */
internal class PdfExportJob(
    private val file: File,
    private val summary: SummaryDto,
    private val labels: PdfExportService.PdfLabels,
    private val sections: ExportSections,
    private val speakerNames: Map<Int, String>,
    private val keywords: List<HistoryRepository.KeywordMatchDto>,
    private val timeline: List<PartialSummaryDto>,
    private val transcript: List<TranscriptSegmentDto>,
) {
    // The file's stream, closed here when the export fails before document.close() does it.
    private var out: FileOutputStream? = null

    /**
     * Everything runs inside runCatching, so an exception from OpenPDF or file I/O becomes a
     * failed Result instead of propagating, and success is returned only after document.close()
     * has finished.
     */
    suspend fun export(): Result<Unit> = runCatching {
        // Margins are passed in the order left, right, top, bottom, in points, so the top margin
        // is slightly smaller than the others.
        val document = Document(PageSize.A4, 50f, 50f, 45f, 50f)
        // The stream is stored in out as soon as it exists, so a later failure can still close it;
        // if the FileOutputStream constructor itself throws, out stays null and onFailure deletes
        // nothing.
        val writer = PdfWriter.getInstance(document, FileOutputStream(file).also { out = it })

        // The page event is attached before open() so it applies from the first page, and it gets
        // the same untitled fallback as the header.
        writer.pageEvent = PdfExportService.CorporatePageEvent(summary.title ?: labels.untitled)

        // Nothing can be added before open(), so every add below depends on this call.
        document.open()

        // A one-column, full-width table is used only so its single cell can carry the navy
        // background behind the title block.
        val headerTable = PdfPTable(1).apply {
            widthPercentage = 100f
            setSpacingAfter(16f)
        }
        val headerCell = PdfPCell().apply {
            backgroundColor = PdfExportService.NAVY
            border = Rectangle.NO_BORDER
            setPadding(16f)
            paddingBottom = 12f
        }
        headerCell.addElement(
            Paragraph(
                PdfExportService.makePhrase(
                    summary.title ?: labels.untitled, 18f, isBold = true,
                    textColor = Color.WHITE,
                ),
            ).apply { spacingAfter = 4f },
        )
        // The date line uses a pale blue that stays readable on the navy header.
        headerCell.addElement(
            Paragraph(
                PdfExportService.makePhrase(
                    "${labels.date}: ${PdfExportService.formatDateTime(summary.createdAt)}",
                    9f, textColor = Color(180, 195, 220),
                ),
            ),
        )

        // metadata badges in header (only when summary section enabled)
        val metaParts = listOfNotNull(
            summary.type?.let { labels.typeDisplayName ?: it },
            summary.language,
            summary.sentiment,
        )
        // metaParts drops null fields, and typeDisplayName replaces the raw type whenever it is
        // set; for example, type "meeting", no language and sentiment "positive", with no display
        // name, give "meeting  •  positive". The line is added only when the summary section is
        // enabled.
        if (metaParts.isNotEmpty() && sections.summary) {
            headerCell.addElement(
                Paragraph(
                    PdfExportService.makePhrase(
                        metaParts.joinToString("  •  "), 9f,
                        textColor = Color(140, 165, 200),
                    ),
                ).apply { spacingBefore = 6f },
            )
        }

        // The header cell is complete only after the optional badge line, so it is added to its
        // table and the table to the document here.
        headerTable.addCell(headerCell)
        document.add(headerTable)

        // ── key topic badge (always with summary) ──
        if (sections.summary && !summary.keyTopic.isNullOrBlank()) {
            // The key topic is a single full-width green-bordered box, and it is drawn only when
            // the topic has non-blank text.
            val keyTopicTable = PdfPTable(1).apply {
                widthPercentage = 100f
                setSpacingAfter(12f)
            }
            val keyTopicCell = PdfPCell().apply {
                backgroundColor = Color(235, 248, 240)
                borderColor = PdfExportService.ACCENT_GREEN
                borderWidth = 1f
                setPadding(10f)
                paddingLeft = 14f
            }
            // Two phrases with different sizes and colors are combined into one Phrase, so the
            // label and its value flow on the same line.
            val keyPhrase = Phrase().apply {
                add(PdfExportService.makePhrase("${labels.keyTopic}: ", 9f, isBold = true, textColor = PdfExportService.ACCENT_GREEN))
                add(PdfExportService.makePhrase(summary.keyTopic, 10f, textColor = PdfExportService.TEXT_PRIMARY))
            }
            keyTopicCell.addElement(Paragraph(keyPhrase))
            keyTopicTable.addCell(keyTopicCell)
            document.add(keyTopicTable)
        }

        // ── summary ──
        if (sections.summary && !summary.summary.isNullOrBlank()) {
            PdfExportService.addSectionHeader(document, labels.summary)
            // The summary text goes through processSpeakerTags with speakerNames before printing,
            // like the topic descriptions and timeline entries below; transcript text does not.
            val processedSummary = PdfExportService.processSpeakerTags(summary.summary, speakerNames)
            PdfExportService.addBodyText(document, processedSummary, 12f)
        }

        // ── metadata badge row
        if (sections.summary) {
            // Type, language and sentiment are collected as label-to-value pairs, with nulls
            // dropped as in metaParts; addMetadataBadge is called even when all three are null and
            // the list is empty.
            val badges = buildList {
                summary.type?.let { add(labels.type to (labels.typeDisplayName ?: it)) }
                summary.language?.let { add(labels.language to it) }
                summary.sentiment?.let { add(labels.sentiment to it) }
            }
            PdfExportService.addMetadataBadge(document, badges)
        }

        // ── topics ──
        if (sections.topics && summary.topics.isNotEmpty()) {
            PdfExportService.addSectionHeader(document, labels.topics)
            // Each topic becomes a bold title paragraph followed by its description, both indented
            // 8 points so the pair reads as one block under the header.
            for (topic in summary.topics) {
                val topicParagraph = Paragraph(
                    PdfExportService.makePhrase(
                        topic.title, 10f, isBold = true, textColor = PdfExportService.DARK_NAVY,
                    ),
                ).apply {
                    spacingBefore = 6f; spacingAfter = 2f; indentationLeft = 8f
                }
                document.add(topicParagraph)

                val desc = PdfExportService.processSpeakerTags(topic.description, speakerNames)
                val descParagraph = Paragraph(
                    PdfExportService.makePhrase(
                        desc, 9f, textColor = PdfExportService.TEXT_SECONDARY,
                    ),
                ).apply {
                    spacingAfter = 6f; indentationLeft = 8f; leading = 13f
                }
                document.add(descParagraph)
            }
        }

        // ── blockers (always with analysis section) ──
        if (sections.analysis && summary.blockers.isNotEmpty()) {
            PdfExportService.addSectionHeader(document, labels.blockers)
            // All blockers share a single cell, so they appear inside one tinted box with a
            // 3-point red left edge rather than as separate rows.
            val blockerTable = PdfPTable(1).apply {
                widthPercentage = 100f
                setSpacingAfter(8f)
            }
            val blockerCell = PdfPCell().apply {
                backgroundColor = Color(253, 237, 237)
                borderColor = PdfExportService.ACCENT_RED
                borderWidth = 0.5f
                borderWidthLeft = 3f
                setPadding(10f)
            }
            for (blocker in summary.blockers) {
                blockerCell.addElement(
                    Paragraph(
                        PdfExportService.makePhrase("⚠  $blocker", 9f, textColor = PdfExportService.ACCENT_RED),
                    ).apply { spacingAfter = 3f },
                )
            }
            blockerTable.addCell(blockerCell)
            document.add(blockerTable)
        }

        // ── action items (always with analysis section) ──
        if (sections.analysis && summary.actionItems.isNotEmpty()) {
            PdfExportService.addSectionHeader(document, labels.actionItems)

            // The relative widths 3 : 1.2 : 1.2 give the task column about 55.6% of the table
            // width (3 / 5.4) and the owner and deadline columns about 22.2% each.
            val tasksTable = PdfPTable(floatArrayOf(3f, 1.2f, 1.2f)).apply {
                widthPercentage = 100f
                setSpacingAfter(10f)
            }

            // header row
            tasksTable.addCell(tableHeaderCell(labels.task))
            tasksTable.addCell(tableHeaderCell(labels.owner))
            tasksTable.addCell(tableHeaderCell(labels.deadline))

            for ((i, item) in summary.actionItems.withIndex()) {
                // Rows alternate background: index 0 is white, index 1 uses TABLE_ROW_ALT, index 2
                // is white again, and so on.
                val isAlt = i % 2 == 1
                tasksTable.addCell(tableCell(item.task, isAlt))
                // A missing owner or deadline is printed as "-", so every row fills all three
                // columns and the table stays aligned.
                tasksTable.addCell(tableCell(item.owner ?: "-", isAlt))
                tasksTable.addCell(tableCell(item.deadline ?: "-", isAlt))
            }
            document.add(tasksTable)
        }

        // ── decisions (always with analysis section) ──
        if (sections.analysis && summary.decisions.isNotEmpty()) {
            PdfExportService.addSectionHeader(document, labels.decisions)
            for (dec in summary.decisions) {
                PdfExportService.addBulletItem(document, dec, PdfExportService.ACCENT_GREEN)
            }
            // This empty paragraph is added only for its spacingAfter, to separate the bullet list
            // from the next section.
            document.add(Paragraph().apply { spacingAfter = 6f })
        }

        // ── follow-up (always with analysis section) ──
        if (sections.analysis && summary.followUpQuestions.isNotEmpty()) {
            PdfExportService.addSectionHeader(document, labels.followUp)
            for (q in summary.followUpQuestions) {
                PdfExportService.addBulletItem(document, q, PdfExportService.ACCENT_AMBER)
            }
            document.add(Paragraph().apply { spacingAfter = 6f })
        }

        // ── tags + mentioned people (always with analysis section) ──
        if (sections.analysis && summary.tags.isNotEmpty()) {
            // The label is set at 8 points bold and the values at 9 points, joined with ", " into
            // one line.
            val tagsParagraph = Phrase().apply {
                add(PdfExportService.makePhrase("${labels.tags}: ", 8f, isBold = true, textColor = PdfExportService.TEXT_SECONDARY))
                add(PdfExportService.makePhrase(summary.tags.joinToString(", "), 9f, textColor = PdfExportService.TEXT_PRIMARY))
            }
            document.add(Paragraph(tagsParagraph).apply { spacingAfter = 4f })
        }

        // Mentioned people use the same label-and-list layout as tags, with more space after since
        // this closes the text part of the analysis.
        if (sections.analysis && summary.mentionedPeople.isNotEmpty()) {
            val peopleParagraph = Phrase().apply {
                add(PdfExportService.makePhrase("${labels.mentionedPeople}: ", 8f, isBold = true, textColor = PdfExportService.TEXT_SECONDARY))
                add(PdfExportService.makePhrase(summary.mentionedPeople.joinToString(", "), 9f, textColor = PdfExportService.TEXT_PRIMARY))
            }
            document.add(Paragraph(peopleParagraph).apply { spacingAfter = 8f })
        }

        // ── speaker stats (always with analysis section) ──
        if (sections.analysis && !summary.speakerStats.isNullOrEmpty()) {
            PdfExportService.addSectionHeader(document, labels.speakerStats)
            val statsTable = PdfPTable(floatArrayOf(2f, 1f)).apply {
                // The table takes 60% of the page width and is pinned to the left margin instead
                // of being centered.
                widthPercentage = 60f
                horizontalAlignment = Element.ALIGN_LEFT
                setSpacingAfter(12f)
            }
            // Speakers are listed from the largest share down.
            val sortedStats = summary.speakerStats.entries.sortedByDescending { it.value }
            for ((i, entry) in sortedStats.withIndex()) {
                val (name, pct) = entry
                val isAlt = i % 2 == 1

                statsTable.addCell(PdfPCell(Phrase(PdfExportService.makePhrase(name, 9f, isBold = true, textColor = PdfExportService.TEXT_PRIMARY))).apply {
                    backgroundColor = if (isAlt) PdfExportService.TABLE_ROW_ALT else Color.WHITE
                    borderColor = PdfExportService.BORDER_GRAY
                    borderWidth = 0.5f
                    setPadding(5f)
                })
                // The share is multiplied by 100 and truncated by toInt(), so 0.456 prints "45%",
                // and three shares of 0.333 print 33% each, adding up to 99% rather than 100%.
                statsTable.addCell(PdfPCell(Phrase(PdfExportService.makePhrase("${(pct * 100).toInt()}%", 9f, textColor = PdfExportService.ACCENT_BLUE))).apply {
                    backgroundColor = if (isAlt) PdfExportService.TABLE_ROW_ALT else Color.WHITE
                    borderColor = PdfExportService.BORDER_GRAY
                    borderWidth = 0.5f
                    setPadding(5f)
                    horizontalAlignment = Element.ALIGN_RIGHT
                })
            }
            document.add(statsTable)
        }

        // ── keywords (independent toggle) ──
        if (sections.keywords && keywords.isNotEmpty()) {
            PdfExportService.addSectionHeader(document, labels.keywords)

            // The call start is taken from callStartedAt, falling back to createdAt, and parsed as
            // an ISO instant; a string that fails to parse gives 0, which the loop treats as "no
            // start known".
            val callStartMs = try {
                val startStr = summary.callStartedAt ?: summary.createdAt
                java.time.Instant.parse(startStr).toEpochMilli()
            } catch (_: Exception) { 0L }

            val kwTable = PdfPTable(floatArrayOf(2f, 1f)).apply {
                widthPercentage = 70f
                horizontalAlignment = Element.ALIGN_LEFT
                setSpacingAfter(12f)
            }
            for ((i, kw) in keywords.withIndex()) {
                // With a known start, the keyword's offset into the call is used: a start of
                // 1,000,000 ms and a keyword at 1,065,000 ms give 65,000 ms. Without one, the raw
                // timestamp is shown, and any negative result is clamped to 0.
                val relMs = (if (callStartMs > 0) kw.timestamp - callStartMs else kw.timestamp).coerceAtLeast(0)
                val kwIsAlt = i % 2 == 1
                kwTable.addCell(PdfPCell(Phrase(PdfExportService.makePhrase(kw.keyword, 9f, isBold = true, textColor = PdfExportService.TEXT_PRIMARY))).apply {
                    backgroundColor = if (kwIsAlt) PdfExportService.TABLE_ROW_ALT else Color.WHITE
                    borderColor = PdfExportService.BORDER_GRAY; borderWidth = 0.5f; setPadding(5f)
                })
                kwTable.addCell(PdfPCell(Phrase(PdfExportService.makePhrase(PdfExportService.formatDuration(relMs), 9f, textColor = PdfExportService.TEXT_SECONDARY))).apply {
                    backgroundColor = if (kwIsAlt) PdfExportService.TABLE_ROW_ALT else Color.WHITE
                    borderColor = PdfExportService.BORDER_GRAY; borderWidth = 0.5f; setPadding(5f)
                })
            }
            document.add(kwTable)
        }

        // ── timeline ──
        if (sections.timeline && timeline.isNotEmpty()) {
            PdfExportService.addSectionHeader(document, labels.timeline)

            for (item in timeline) {
                // Both ends of the range are audio times formatted with formatDuration, joined by
                // an em dash.
                val timeText = "${PdfExportService.formatDuration(item.startAudioTimeMs)} — ${PdfExportService.formatDuration(item.endAudioTimeMs)}"

                val timeParagraph = Paragraph(
                    PdfExportService.makePhrase(timeText, 9f, isBold = true, textColor = PdfExportService.ACCENT_BLUE),
                ).apply {
                    spacingBefore = 8f; spacingAfter = 2f
                }
                document.add(timeParagraph)

                val processedContent = PdfExportService.processSpeakerTags(item.summary, speakerNames)
                val contentParagraph = Paragraph(
                    PdfExportService.makePhrase(processedContent, 9f, textColor = PdfExportService.TEXT_PRIMARY),
                ).apply {
                    spacingAfter = 6f; indentationLeft = 8f; leading = 13f
                }
                document.add(contentParagraph)
            }
        }

        // ── transcript (new page) ──
        if (sections.transcript && transcript.isNotEmpty()) {
            // The transcript always starts on a fresh page, after whatever sections came before.
            document.newPage()

            val transcriptHeader = PdfPTable(1).apply {
                widthPercentage = 100f
                setSpacingAfter(12f)
            }
            transcriptHeader.addCell(PdfPCell(Phrase(PdfExportService.makePhrase(labels.transcript, 14f, isBold = true, textColor = Color.WHITE))).apply {
                backgroundColor = PdfExportService.DARK_NAVY
                border = Rectangle.NO_BORDER
                setPadding(12f)
            })
            document.add(transcriptHeader)

            // -1 makes the first segment open a speaker bar, as long as no segment uses -1 as its
            // speaker id.
            var lastSpeaker = -1
            for (seg in transcript) {
                // Ids missing from speakerNames fall back to "Speaker " plus the number, and this
                // text is not taken from labels.
                val speakerName = speakerNames[seg.speakerId] ?: "Speaker ${seg.speakerId}"
                val time = PdfExportService.formatDuration(seg.startTimeMs)

                // Consecutive segments by the same speaker share one bar, which shows the start
                // time of the first segment in the run; speakers 0, 0, 1, 0 produce three bars.
                if (seg.speakerId != lastSpeaker) {
                    lastSpeaker = seg.speakerId
                    val speakerBar = PdfPTable(1).apply {
                        widthPercentage = 100f
                        setSpacingBefore(10f); setSpacingAfter(4f)
                    }
                    val speakerPhrase = Phrase().apply {
                        add(PdfExportService.makePhrase(speakerName, 9f, isBold = true, textColor = PdfExportService.NAVY))
                        add(PdfExportService.makePhrase("  $time", 8f, textColor = PdfExportService.TEXT_MUTED))
                    }
                    // The bar is a light cell with a 3-point blue left border, marking where the
                    // speaker changes.
                    speakerBar.addCell(PdfPCell(speakerPhrase).apply {
                        backgroundColor = PdfExportService.LIGHT_GRAY_BG
                        borderColor = PdfExportService.BORDER_GRAY
                        borderWidth = 0.5f
                        borderWidthLeft = 3f
                        borderColorLeft = PdfExportService.ACCENT_BLUE
                        setPadding(6f)
                        paddingLeft = 10f
                    })
                    document.add(speakerBar)
                }

                // Segment text is indented 10 points to sit under its speaker bar, with tight
                // spacing so one speaker's lines read as a block.
                val textParagraph = Paragraph(
                    PdfExportService.makePhrase(seg.text, 9f, textColor = PdfExportService.TEXT_PRIMARY),
                ).apply {
                    spacingAfter = 3f; indentationLeft = 10f; leading = 13f
                }
                document.add(textParagraph)
            }
        }

        // close() writes the rest of the PDF and closes the stream; if it or any earlier step
        // throws, the onFailure block below runs instead of the success path.
        document.close()
    }.onFailure {
        // A failure before close() leaves the stream open and the file unfinished.
        out?.let { it.close(); file.delete() }
    }

    // ── table helper ──

    private fun tableHeaderCell(text: String): PdfPCell {
        // The header cell uses the same border and padding as tableCell, so header and body
        // columns line up, and it differs only in its bold 8-point navy text and header
        // background.
        return PdfPCell(
            Phrase(PdfExportService.makePhrase(text, 8f, isBold = true, textColor = PdfExportService.NAVY)),
        ).apply {
            backgroundColor = PdfExportService.TABLE_HEADER_BG
            borderColor = PdfExportService.BORDER_GRAY
            borderWidth = 0.5f
            setPadding(6f)
        }
    }

    /**
     * Used only by the action-item table; isAlt selects the striped background, and the
     * speaker-stats and keyword tables build their own cells with 5-point padding instead.
     */
    private fun tableCell(text: String, isAlt: Boolean = false): PdfPCell {
        return PdfPCell(
            Phrase(PdfExportService.makePhrase(text, 9f, textColor = PdfExportService.TEXT_PRIMARY)),
        ).apply {
            backgroundColor = if (isAlt) PdfExportService.TABLE_ROW_ALT else Color.WHITE
            borderColor = PdfExportService.BORDER_GRAY
            borderWidth = 0.5f
            setPadding(6f)
        }
    }
}
