/*
 * Renders text and session data into styled A4 PDF files using the OpenPDF (com.lowagie) API.
 * Every piece of text goes through buildSelector, which puts the Helvetica or Courier font first
 * and then three bundled TrueType fallbacks, so each character gets the first font that has a
 * glyph for it. Free-form content is parsed from a small Markdown subset into blocks
 * (parseMarkdownBlocks), and each block's text into inline runs (parseInlineMarkdown);
 * renderMarkdown then turns them into paragraphs, lists and boxed code. CorporatePageEvent draws
 * the rule, page number and linked brand on every page once it is attached to the writer, which
 * has to happen before the document is opened. Both export entry points run on the IO dispatcher
 * and return a Result instead of throwing.
 */
package ai.garvozo.feature.export

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.history.data.SummaryDto
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.FontFactory
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.ColumnText
import com.lowagie.text.pdf.FontSelector
import com.lowagie.text.pdf.PdfAction
import com.lowagie.text.pdf.PdfAnnotation
import com.lowagie.text.pdf.PdfBorderArray
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfPageEventHelper
import com.lowagie.text.pdf.PdfWriter
import java.awt.Color
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only immutable colour constants and functions, so separate exports share no state; each
 * call builds its own Document, writer and fonts.
 */
object PdfExportService {

    // Corporate color palette
    internal val NAVY = Color(25, 42, 86)
    internal val DARK_NAVY = Color(15, 25, 55)
    internal val ACCENT_BLUE = Color(41, 98, 255)
    internal val LIGHT_GRAY_BG = Color(245, 247, 250)
    internal val BORDER_GRAY = Color(220, 225, 232)
    internal val TEXT_PRIMARY = Color(33, 37, 41)
    internal val TEXT_SECONDARY = Color(108, 117, 125)
    internal val TEXT_MUTED = Color(155, 163, 170)
    internal val ACCENT_GREEN = Color(25, 135, 84)
    internal val ACCENT_RED = Color(185, 43, 39)
    internal val ACCENT_AMBER = Color(195, 130, 15)
    internal val TABLE_HEADER_BG = Color(235, 239, 245)
    internal val TABLE_ROW_ALT = Color(248, 249, 252)

    // ── Font & Phrase helpers ──

    private const val BRAND_URL = "https://acme.example"

    /**
     * Builds a FontSelector for one size, style and colour. The Latin base font is added first so
     * it wins for every character it covers. Non-monospace selectors then add the three fallback
     * files in a fixed order. Bold and italic combine as bit flags, and with neither set the plain
     * NORMAL style is used.
     */
    private fun buildSelector(size: Float, bold: Boolean = false, italic: Boolean = false, mono: Boolean = false, color: Color = TEXT_PRIMARY): FontSelector {
        val selector = FontSelector()
        val style = (if (bold) com.lowagie.text.Font.BOLD else 0) or
                    (if (italic) com.lowagie.text.Font.ITALIC else 0)
        val effectiveStyle = if (style == 0) com.lowagie.text.Font.NORMAL else style
        val baseFamily = if (mono) FontFactory.COURIER else FontFactory.HELVETICA

        try {
            // Takes only the BaseFont from FontFactory's default font and rebuilds the Font, so
            // the requested size, style and colour apply.
            selector.addFont(com.lowagie.text.Font(FontFactory.getFont(baseFamily).baseFont, size, effectiveStyle, color))
            if (!mono) {
                addFallback(selector, size, effectiveStyle, color, "/fonts/DroidSansFallbackFull.ttf")
                addFallback(selector, size, effectiveStyle, color, "/fonts/NotoSansArabic-Regular.ttf")
                addFallback(selector, size, effectiveStyle, color, "/fonts/NotoSansDevanagari-Regular.ttf")
            }
        } catch (e: Exception) {
            // If any fallback file fails to load, any fonts already added stay, and a FontFactory
            // font of the same family, size, style and colour is appended. The selector therefore
            // still has at least one font to lay text out with.
            println("Font load error: ${e.message}")
            selector.addFont(FontFactory.getFont(baseFamily, size, effectiveStyle, color))
        }

        return selector
    }

    internal fun makePhrase(text: String, size: Float, isBold: Boolean = false, italic: Boolean = false, mono: Boolean = false, textColor: Color = TEXT_PRIMARY): Phrase {
        // Removes carriage returns before FontSelector.process splits the text into chunks per
        // font. A fresh selector is built for every call.
        return buildSelector(size, isBold, italic, mono, textColor).process(sanitizeText(text))
    }

    // ── Reusable corporate components ──

    internal fun addSectionHeader(document: Document, text: String) {
        // A one-column, full-width table with a shaded, bordered cell stands out as a band; the
        // table's spacing sets the gap above and below the header.
        val table = PdfPTable(1).apply {
            widthPercentage = 100f
            setSpacingBefore(16f)
            setSpacingAfter(8f)
        }
        val cell = PdfPCell(Phrase(makePhrase(text, 11f, isBold = true, textColor = NAVY))).apply {
            backgroundColor = TABLE_HEADER_BG
            borderColor = BORDER_GRAY
            borderWidth = 0.5f
            setPadding(8f)
            paddingLeft = 12f
        }
        table.addCell(cell)
        document.add(table)
    }

    /**
     * Draws a horizontal rule as a borderless cell 1pt high filled with BORDER_GRAY, spaced 6pt
     * above and below.
     */
    private fun addDivider(document: Document) {
        val table = PdfPTable(1).apply {
            widthPercentage = 100f
            setSpacingBefore(6f)
            setSpacingAfter(6f)
        }
        val cell = PdfPCell().apply {
            fixedHeight = 1f
            backgroundColor = BORDER_GRAY
            border = Rectangle.NO_BORDER
        }
        table.addCell(cell)
        document.add(table)
    }

    /**
     * Body text is 10pt with a 15pt leading; the caller can change only the space after the
     * paragraph.
     */
    internal fun addBodyText(document: Document, text: String, spacingAfter: Float = 6f) {
        val p = Paragraph(makePhrase(text, 10f, textColor = TEXT_PRIMARY))
        p.spacingAfter = spacingAfter
        p.leading = 15f
        document.add(p)
    }

    /**
     * The bullet glyph and the item text are built as separate phrases, so the bullet can be bold
     * and coloured while the text stays regular.
     */
    internal fun addBulletItem(document: Document, text: String, bulletColor: Color = ACCENT_BLUE, textColor: Color = TEXT_PRIMARY) {
        val bullet = makePhrase("\u2022  ", 10f, isBold = true, textColor = bulletColor)
        val content = makePhrase(text, 10f, textColor = textColor)
        val phrase = com.lowagie.text.Phrase().apply {
            add(bullet)
            add(content)
        }
        val p = Paragraph(phrase).apply {
            spacingAfter = 4f
            indentationLeft = 12f
            leading = 14f
        }
        document.add(p)
    }

    // ── Metadata badge row ──

    internal fun addMetadataBadge(document: Document, items: List<Pair<String, String>>) {
        // Returns early because a table needs at least one column.
        if (items.isEmpty()) return
        // Each label/value pair gets its own equal-width column, so every badge falls in a single
        // row. For example, three pairs give three columns, each a third of the page width.
        val cols = items.size
        val table = PdfPTable(cols).apply {
            widthPercentage = 100f
            setSpacingBefore(4f)
            setSpacingAfter(12f)
        }
        for ((label, value) in items) {
            val cell = PdfPCell().apply {
                border = Rectangle.NO_BORDER
                paddingRight = 16f
            }
            // The label is 8pt bold in secondary grey, and the value is 9pt in the primary colour,
            // so the label reads as a caption.
            val labelPhrase = makePhrase("$label: ", 8f, isBold = true, textColor = TEXT_SECONDARY)
            val valuePhrase = makePhrase(value, 9f, textColor = TEXT_PRIMARY)
            val p = Phrase().apply {
                add(labelPhrase)
                add(valuePhrase)
            }
            cell.addElement(Paragraph(p))
            table.addCell(cell)
        }
        document.add(table)
    }

    // ── Lightweight Markdown Parser ──

    sealed class MdBlock {
        data class Heading(val level: Int, val text: String) : MdBlock()
        data class Paragraph(val text: String) : MdBlock()
        data class BulletList(val items: List<String>) : MdBlock()
        data class NumberedList(val items: List<String>) : MdBlock()
        data class CodeBlock(val code: String) : MdBlock()
    }

    sealed class MdInline {
        data class Plain(val text: String) : MdInline()
        data class Bold(val text: String) : MdInline()
        data class Italic(val text: String) : MdInline()
        data class Code(val text: String) : MdInline()
    }

    /**
     * Scans the content line by line and groups lines into blocks. Consecutive plain lines join
     * with spaces into one paragraph. Consecutive list lines of the same kind form one list. A
     * blank line, heading or fence closes whatever is open. For example, "a", "b", "- x", "- y",
     * "", "1. z" gives Paragraph("a b"), BulletList([x, y]) and NumberedList([z]).
     */
    internal fun parseMarkdownBlocks(content: String): List<MdBlock> {
        val blocks = mutableListOf<MdBlock>()
        val lines = content.lines()
        var i = 0
        var paragraphLines = mutableListOf<String>()
        var bulletItems = mutableListOf<String>()
        var numberedItems = mutableListOf<String>()

        // Each flush emits the pending block and then replaces the buffer with a new list, which
        // is why the buffers are declared with var.
        fun flushParagraph() {
            if (paragraphLines.isNotEmpty()) {
                blocks.add(MdBlock.Paragraph(paragraphLines.joinToString(" ").trim()))
                paragraphLines = mutableListOf()
            }
        }

        fun flushBullets() {
            if (bulletItems.isNotEmpty()) {
                // Copies the items, so the emitted block does not share the buffer that is about
                // to be replaced.
                blocks.add(MdBlock.BulletList(bulletItems.toList()))
                bulletItems = mutableListOf()
            }
        }

        fun flushNumbered() {
            if (numberedItems.isNotEmpty()) {
                blocks.add(MdBlock.NumberedList(numberedItems.toList()))
                numberedItems = mutableListOf()
            }
        }

        fun flushAll() {
            flushParagraph()
            flushBullets()
            flushNumbered()
        }

        // A heading needs whitespace after one to six hashes. A line that is only "#" becomes
        // paragraph text, and seven hashes do not match.
        val headingRegex = Regex("^(#{1,6})\\s+(.*)$")
        // A bullet marker must be followed by whitespace. A line starting with "**bold**" or "---"
        // is therefore treated as paragraph text, not as a list item.
        val bulletRegex = Regex("^\\s*[-*+]\\s+(.*)$")
        val numberedRegex = Regex("^\\s*\\d+\\.\\s+(.*)$")

        while (i < lines.size) {
            val raw = lines[i]
            val trimmed = raw.trim()

            // Code block
            if (trimmed.startsWith("```")) {
                // Anything after the opening fence, such as a language tag, is ignored. Lines
                // inside the fence are kept raw, so their indentation survives.
                flushAll()
                val codeBuf = StringBuilder()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) {
                    codeBuf.appendLine(lines[i])
                    i++
                }
                // Drops the trailing newline that appendLine leaves after the last code line. A
                // fence that is never closed takes in every line to the end of the content.
                blocks.add(MdBlock.CodeBlock(codeBuf.toString().trimEnd('\n')))
                // Skips the closing fence only if one was found, so the outer loop ends cleanly at
                // the end of the input.
                if (i < lines.size) i++
                continue
            }

            // Empty line
            if (trimmed.isEmpty()) {
                // A blank line ends every open block, so two lists separated by a blank line stay
                // separate blocks.
                flushAll()
                i++
                continue
            }

            // Heading
            val headingMatch = headingRegex.matchEntire(trimmed)
            if (headingMatch != null) {
                // The heading check runs on the trimmed line, so an indented "## Title" still
                // counts as a heading.
                flushAll()
                val level = headingMatch.groupValues[1].length
                val text = headingMatch.groupValues[2].trim()
                blocks.add(MdBlock.Heading(level, text))
                i++
                continue
            }

            // Bullet item
            val bulletMatch = bulletRegex.matchEntire(raw)
            if (bulletMatch != null) {
                // A bullet ends an open paragraph or numbered list but continues an open bullet
                // list.
                flushParagraph()
                flushNumbered()
                bulletItems.add(bulletMatch.groupValues[1].trim())
                i++
                continue
            }

            // Numbered item
            val numberedMatch = numberedRegex.matchEntire(raw)
            if (numberedMatch != null) {
                flushParagraph()
                flushBullets()
                numberedItems.add(numberedMatch.groupValues[1].trim())
                i++
                continue
            }

            // Otherwise accumulate as paragraph
            flushBullets()
            flushNumbered()
            // Paragraph lines are stored trimmed, so indentation inside a paragraph is lost when
            // the lines are joined.
            paragraphLines.add(trimmed)
            i++
        }

        // Emits whatever block is still open when the input runs out.
        flushAll()
        return blocks
    }

    // ── Inline Markdown Parser ──

    internal fun parseInlineMarkdown(text: String): List<MdInline> {
        // Splits one line of text into runs in a single left-to-right pass with no nesting;
        // markers inside a bold or code span stay literal. For example, "a **b** `c` _d_" gives
        // Plain("a "), Bold("b"), Plain(" "), Code("c"), Plain(" ") and Italic("d").
        val result = mutableListOf<MdInline>()
        val plainBuf = StringBuilder()

        fun flushPlain() {
            if (plainBuf.isNotEmpty()) {
                result.add(MdInline.Plain(plainBuf.toString()))
                plainBuf.clear()
            }
        }

        var i = 0
        val len = text.length
        while (i < len) {
            val c = text[i]

            // Inline code: `code`
            if (c == '`') {
                // Code spans are checked first, so asterisks and underscores between backticks are
                // never treated as emphasis.
                val end = text.indexOf('`', i + 1)
                if (end != -1) {
                    flushPlain()
                    result.add(MdInline.Code(text.substring(i + 1, end)))
                    i = end + 1
                    continue
                }
                // A backtick with no closing partner stays as literal text.
                plainBuf.append(c); i++; continue
            }

            // Bold: **text**
            if (c == '*' && i + 1 < len && text[i + 1] == '*') {
                // Finds the next "**" after the opener, so the bold text ends at the first closing
                // pair.
                val end = text.indexOf("**", i + 2)
                if (end != -1) {
                    flushPlain()
                    result.add(MdInline.Bold(text.substring(i + 2, end)))
                    i = end + 2
                    continue
                }
                // Without a closing pair, only the first asterisk becomes literal. The second
                // asterisk is then examined on the next pass as a possible italic opener. "**x"
                // ends up all plain.
                plainBuf.append(c); i++; continue
            }

            // Italic: *text* or _text_
            if ((c == '*' || c == '_')) {
                val end = text.indexOf(c, i + 1)
                // The closing marker must not come straight after the opener, so an empty pair
                // such as "__" is left as plain text.
                if (end != -1 && end > i + 1) {
                    flushPlain()
                    result.add(MdInline.Italic(text.substring(i + 1, end)))
                    i = end + 1
                    continue
                }
                plainBuf.append(c); i++; continue
            }

            plainBuf.append(c)
            i++
        }
        // Emits any plain text left after the last marker.
        flushPlain()
        return result
    }

    // ── Convert inline markdown to PDF Phrase ──

    private fun phraseFromInline(inlines: List<MdInline>, size: Float, baseColor: Color = TEXT_PRIMARY): Phrase {
        // Every run keeps the caller's size and colour except code. Code is set in Courier at 95%
        // of the size in DARK_NAVY, so at 10pt it is 9.5pt.
        val phrase = com.lowagie.text.Phrase()
        for (inline in inlines) {
            phrase.add(
                when (inline) {
                    is MdInline.Plain -> makePhrase(inline.text, size, textColor = baseColor)
                    is MdInline.Bold -> makePhrase(inline.text, size, isBold = true, textColor = baseColor)
                    is MdInline.Italic -> makePhrase(inline.text, size, italic = true, textColor = baseColor)
                    is MdInline.Code -> makePhrase(inline.text, size * 0.95f, mono = true, textColor = DARK_NAVY)
                }
            )
        }
        return phrase
    }

    // ── PDF Renderer ──

    private fun renderMarkdown(document: Document, content: String) {
        // Heading text is not parsed for inline markers, so any asterisks in it print as typed.
        // Paragraphs and list items are parsed.
        val blocks = parseMarkdownBlocks(content)
        for (block in blocks) {
            when (block) {
                is MdBlock.Heading -> {
                    // Levels 1 and 2 get their own sizes, and levels 3 to 6 share the smallest.
                    // Leading is 1.3 times the font size, so a 16pt heading gets 20.8pt.
                    val (fontSize, spacingBefore, spacingAfter) = when (block.level) {
                        1 -> Triple(16f, 14f, 8f)
                        2 -> Triple(13f, 12f, 6f)
                        else -> Triple(11f, 10f, 5f)
                    }
                    val p = Paragraph(makePhrase(block.text, fontSize, isBold = true, textColor = NAVY))
                    p.spacingBefore = spacingBefore
                    p.spacingAfter = spacingAfter
                    p.leading = fontSize * 1.3f
                    document.add(p)
                }
                is MdBlock.Paragraph -> {
                    val inline = parseInlineMarkdown(block.text)
                    val p = Paragraph(phraseFromInline(inline, 10f))
                    p.spacingAfter = 8f
                    p.leading = 15f
                    document.add(p)
                }
                is MdBlock.BulletList -> {
                    for (item in block.items) {
                        // Uses the same bullet, indent and leading as addBulletItem, but the item
                        // text goes through the inline parser.
                        val bullet = makePhrase("\u2022  ", 10f, isBold = true, textColor = ACCENT_BLUE)
                        val content = phraseFromInline(parseInlineMarkdown(item), 10f)
                        val phrase = com.lowagie.text.Phrase().apply {
                            add(bullet)
                            add(content)
                        }
                        val p = Paragraph(phrase)
                        p.spacingAfter = 4f
                        p.indentationLeft = 12f
                        p.leading = 14f
                        document.add(p)
                    }
                }
                is MdBlock.NumberedList -> {
                    // Items are numbered from 1 by their position in the block, not by the numbers
                    // written in the source. "3." followed by "7." prints as 1 and 2.
                    block.items.forEachIndexed { idx, item ->
                        val num = makePhrase("${idx + 1}.  ", 10f, isBold = true, textColor = ACCENT_BLUE)
                        val content = phraseFromInline(parseInlineMarkdown(item), 10f)
                        val phrase = com.lowagie.text.Phrase().apply {
                            add(num)
                            add(content)
                        }
                        val p = Paragraph(phrase)
                        p.spacingAfter = 4f
                        p.indentationLeft = 12f
                        p.leading = 14f
                        document.add(p)
                    }
                }
                is MdBlock.CodeBlock -> {
                    // The whole code block goes into a single shaded, bordered cell, and its
                    // newlines give the line breaks.
                    val table = PdfPTable(1).apply {
                        widthPercentage = 100f
                        setSpacingBefore(6f)
                        setSpacingAfter(8f)
                    }
                    val cell = PdfPCell(makePhrase(block.code, 9f, mono = true, textColor = DARK_NAVY)).apply {
                        backgroundColor = LIGHT_GRAY_BG
                        borderColor = BORDER_GRAY
                        borderWidth = 0.5f
                        setPadding(8f)
                    }
                    table.addCell(cell)
                    document.add(table)
                }
            }
        }
    }

    // ── Page Event (corporate header/footer) ──

    internal class CorporatePageEvent(private val title: String) : PdfPageEventHelper() {
        /**
         * Runs as each page is finished, drawing on the direct content layer above the page body.
         * The top rule sits 28pt below the page edge, inside the 60pt top margin set by
         * exportDocumentToPdf. The footer at y=25, with its rule at y=35, sits inside the 50pt
         * bottom margin, so neither overlaps body text.
         */
        override fun onEndPage(writer: PdfWriter, document: Document) {
            val cb: PdfContentByte = writer.directContent

            // Top decorative line
            cb.setColorStroke(ACCENT_BLUE)
            cb.setLineWidth(2f)
            cb.moveTo(document.leftMargin(), document.pageSize.height - 28f)
            cb.lineTo(document.pageSize.width - document.rightMargin(), document.pageSize.height - 28f)
            cb.stroke()

            // Bottom footer
            val footerY = 25f
            val rect = document.pageSize

            // Footer line
            cb.setColorStroke(BORDER_GRAY)
            cb.setLineWidth(0.5f)
            cb.moveTo(document.leftMargin(), footerY + 10f)
            cb.lineTo(rect.width - document.rightMargin(), footerY + 10f)
            cb.stroke()

            // Page number (right-aligned)
            val pageText = "${writer.pageNumber}"
            // A new selector is built on every page, so the fallback font files are loaded again
            // for each page.
            val pageFont = buildSelector(8f, color = TEXT_MUTED)
            val pagePhrase = pageFont.process(pageText)
            // The page number's right edge aligns with the right margin.
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, Phrase(pagePhrase), rect.width - document.rightMargin(), footerY, 0f)

            // Page brand (left-aligned, clickable)
            val brandText = "Acme"
            val brandSize = 8f
            val brandFont = buildSelector(brandSize, color = ACCENT_BLUE)
            val brandPhrase = brandFont.process(brandText)
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, Phrase(brandPhrase), document.leftMargin(), footerY, 0f)

            // Clickable link area for brand
            val brandBaseFont = FontFactory.getFont(FontFactory.HELVETICA).baseFont
            val brandWidth = brandBaseFont.getWidthPoint(brandText, brandSize)
            // The rectangle runs from 1pt below the baseline to one font size above it, which
            // covers the glyph height.
            val linkRect = Rectangle(
                document.leftMargin(), footerY - 1f,
                document.leftMargin() + brandWidth, footerY + brandSize
            )
            val brandLink = PdfAnnotation.createLink(writer, linkRect, PdfAnnotation.HIGHLIGHT_INVERT, PdfAction(BRAND_URL))
            // A zero-width border keeps the link area from drawing a visible box.
            brandLink.setBorder(PdfBorderArray(0f, 0f, 0f))
            writer.addAnnotation(brandLink)
        }
    }

    // ── Helpers ──

    private fun addFallback(selector: FontSelector, size: Float, effectiveStyle: Int, color: Color, path: String) {
        // Loads the font file through BaseFont with the Identity-H encoding and embedding on. Any
        // failure propagates to the catch in buildSelector.
        selector.addFont(
            com.lowagie.text.Font(
                BaseFont.createFont(path, "Identity-H", true),
                size, effectiveStyle, color
            )
        )
    }

    // ── Document Export ──

    data class PdfLabels(
        val untitled: String,
        val date: String,
        val summary: String,
        val topics: String,
        val keywords: String,
        val timeline: String,
        val transcript: String,
        val type: String,
        val language: String,
        val sentiment: String,
        val keyTopic: String,
        val tags: String,
        val mentionedPeople: String,
        val blockers: String,
        val actionItems: String,
        val decisions: String,
        val followUp: String,
        val speakerStats: String,
        val task: String = "Task",
        val owner: String = "Owner",
        val deadline: String = "Deadline",
        val typeDisplayName: String? = null
    )

    /**
     * Writes a header band, the title, a type row, a divider and the Markdown content into the
     * file. On success the document is closed, which finishes the PDF. Any exception comes back as
     * a failed Result rather than being thrown.
     */
    suspend fun exportDocumentToPdf(
        file: File,
        title: String,
        docType: String,
        content: String?,
        tasks: List<Any>? = null,
        checklist: List<Any>? = null,
        labelType: String,
        labelNoTasks: String = "",
        labelNoChecklist: String = "",
        labelEmpty: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        var out: FileOutputStream? = null
        try {
            // A4 page with 50pt left and right margins, a 60pt top margin and a 50pt bottom
            // margin; the page event's drawings depend on these margins.
            val doc = Document(PageSize.A4, 50f, 50f, 60f, 50f)
            out = file.outputStream()
            val writer = PdfWriter.getInstance(doc, out)
            // The page event has to be attached before open() so that the first page also gets the
            // header rule and footer.
            writer.pageEvent = CorporatePageEvent(title.ifBlank { "Acme" })
            doc.open()

            // ── Header ──
            val headerTable = PdfPTable(1).apply {
                widthPercentage = 100f
                setSpacingBefore(0f)
                setSpacingAfter(16f)
            }

            val headerCell = PdfPCell().apply {
                backgroundColor = NAVY
                border = Rectangle.NO_BORDER
                setPadding(20f)
            }

            val logoFont = buildSelector(22f, bold = true, color = Color.WHITE)
            val logoPhrase = logoFont.process("Acme")
            val logoPara = Paragraph(Phrase(logoPhrase))
            logoPara.alignment = Element.ALIGN_LEFT
            headerCell.addElement(logoPara)

            // The subtitle under the logo shows labelType in light grey on the navy band.
            val subFont = buildSelector(9f, color = Color(180, 190, 210))
            val subPhrase = subFont.process(labelType)
            val subPara = Paragraph(Phrase(subPhrase))
            subPara.spacingBefore = 4f
            subPara.alignment = Element.ALIGN_LEFT
            headerCell.addElement(subPara)

            headerTable.addCell(headerCell)
            doc.add(headerTable)

            // ── Title ──
            val titlePara = Paragraph(makePhrase(title.ifBlank { labelEmpty }, 18f, isBold = true, textColor = NAVY))
            titlePara.spacingAfter = 6f
            titlePara.leading = 24f
            doc.add(titlePara)

            // ── Header info ──
            val docTable = PdfPTable(2).apply {
                widthPercentage = 100f
                setSpacingBefore(2f)
                setSpacingAfter(20f)
            }

            // Each call adds exactly two cells, a label and a value, which fills one complete row
            // of the two-column table.
            fun addHeaderInfoCell(label: String, value: String) {
                val labelCell = PdfPCell(makePhrase(label, 8f, isBold = true, textColor = TEXT_SECONDARY)).apply {
                    border = Rectangle.NO_BORDER
                    paddingBottom = 1f
                }
                docTable.addCell(labelCell)

                val valueCell = PdfPCell(makePhrase(value, 9f, textColor = TEXT_PRIMARY)).apply {
                    border = Rectangle.NO_BORDER
                    paddingBottom = 8f
                }
                docTable.addCell(valueCell)
            }

            addHeaderInfoCell(labelType, docType)
            doc.add(docTable)

            addDivider(doc)

            // ── Content ──
            if (content.isNullOrBlank()) {
                addBodyText(doc, labelEmpty)
            } else {
                renderMarkdown(doc, content)
            }

            doc.close()
            Result.success(Unit)
        } catch (e: Exception) {
            // On failure the stream is closed here. runCatching swallows any error from close(),
            // so the original exception is the one returned.
            runCatching { out?.close() }
            Result.failure(e)
        }
    }

    /**
     * Writes one session to file as a PDF through [PdfExportJob]; a failure comes back as a failed
     * Result.
     */
    suspend fun exportToPdf(
        file: File,
        summary: SummaryDto,
        transcript: List<TranscriptSegmentDto>,
        keywords: List<HistoryRepository.KeywordMatchDto>,
        timeline: List<PartialSummaryDto>,
        speakerNames: Map<Int, String>,
        labels: PdfLabels,
        sections: ExportSections = ExportSections()
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // A new job is built for each call. Whatever export() returns is passed back unchanged
        // from the IO dispatcher.
        PdfExportJob(file, summary, labels, sections, speakerNames, keywords, timeline, transcript).export()
    }

    // ── Utility functions ──

    internal fun sanitizeText(text: String): String = text.replace("\r", "")

    /**
     * Replaces each [SPEAKER_n] tag with the mapped name, or with "Speaker n" if n has no entry.
     * For example, "[SPEAKER_2] hi" with {2: "Host"} gives "Host hi". A number too large for Int
     * leaves the tag as it was.
     */
    internal fun processSpeakerTags(text: String, speakerNames: Map<Int, String>): String {
        return Regex("\\[SPEAKER_(\\d+)\\]").replace(text) { match ->
            val id = match.groupValues[1].toIntOrNull()
            if (id != null) speakerNames[id] ?: "Speaker $id" else match.value
        }
    }

    /**
     * Parses an ISO-8601 instant and formats it in the system time zone with the short localized
     * style of the default locale. If parsing fails, the input string is returned unchanged.
     */
    internal fun formatDateTime(iso: String): String {
        return try {
            val instant = Instant.parse(iso)
            val ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            ldt.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
        } catch (_: Exception) { iso }
    }

    internal fun formatDuration(ms: Long): String {
        // Integer division drops partial seconds, and hours are not capped. For example, 3,725,000
        // ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as "01:02:05"; 999 ms shows as
        // "00:00:00".
        val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return String.format("%02d:%02d:%02d", h, m, sec)
    }
}
