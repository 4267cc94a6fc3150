/*
 * Shows a modal export dialog where the user ticks which report sections to include and picks one
 * output format, then hands both to the caller. ExportDialog keeps every choice in local
 * remembered state. It renders one SectionCheckbox per section and one FormatRadio per format, and
 * builds an ExportSections value from the flags only when confirm is pressed. SectionCheckbox and
 * FormatRadio are stateless rows that show a value and report taps back to the dialog. The preview
 * functions wrap each piece in GarvozoTheme with fixed inputs and no-op callbacks.
 */
package ai.garvozo.feature.export

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.export_dialog_content
import garvozo.composeapp.generated.resources.export_dialog_format
import garvozo.composeapp.generated.resources.export_format_markdown
import garvozo.composeapp.generated.resources.export_format_pdf
import garvozo.composeapp.generated.resources.export_section_analysis
import garvozo.composeapp.generated.resources.export_section_keywords
import garvozo.composeapp.generated.resources.export_section_summary
import garvozo.composeapp.generated.resources.export_section_timeline
import garvozo.composeapp.generated.resources.export_section_topics
import garvozo.composeapp.generated.resources.export_section_transcript
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog to pick which sections to include and the output format
 * (PDF, Markdown). Confirm hands the chosen format and sections to the host.
 */
@Composable
fun ExportDialog(
    onDismiss: () -> Unit,
    onConfirm: (format: ExportFormat, sections: ExportSections) -> Unit,
) {
    // Every choice lives in remembered state inside the composition. Each time the dialog leaves
    // the composition and is shown again, the choices reset to these defaults: PDF, with every
    // section ticked. The caller sees none of them until confirm is pressed.
    var format by remember { mutableStateOf(ExportFormat.PDF) }
    var includeSummary by remember { mutableStateOf(true) }
    var includeTopics by remember { mutableStateOf(true) }
    var includeAnalysis by remember { mutableStateOf(true) }
    var includeKeywords by remember { mutableStateOf(true) }
    var includeTimeline by remember { mutableStateOf(true) }
    var includeTranscript by remember { mutableStateOf(true) }

    // This is recomputed on every recomposition from the six flags. It is false only when all six
    // boxes are unticked: with five unticked and only the transcript ticked it is still true. It
    // disables the confirm button, so an export with no sections can never be requested.
    val anySelected = includeSummary || includeTopics || includeAnalysis ||
        includeKeywords || includeTimeline || includeTranscript

    // Tapping outside or pressing back calls onDismiss, the same callback as the cancel button, so
    // both discard the current choices. The dialog has no visibility state of its own, so after
    // confirm the host must close it from onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = anySelected,
                onClick = {
                    onConfirm(
                        format,
                        ExportSections(
                            summary = includeSummary,
                            topics = includeTopics,
                            analysis = includeAnalysis,
                            keywords = includeKeywords,
                            timeline = includeTimeline,
                            transcript = includeTranscript,
                        ),
                    )
                },
                content = ComposableSingletonsExportDialogKt.confirmButtonLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsExportDialogKt.cancelButtonLabel)
        },
        title = ComposableSingletonsExportDialogKt.dialogTitle,
        text = {
            Column(
                modifier = Modifier.width(320.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This heading and the one above the format radios share the same style, so the
                // two groups read as parallel blocks.
                Text(
                    text = stringResource(Res.string.export_dialog_content),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(Dimens.spacing_xs))
                // Each row is wired to exactly one flag. Its lambda writes the new checked value
                // back, which recomposes the dialog and re-evaluates anySelected along with the
                // confirm button's enabled state.
                SectionCheckbox(
                    label = stringResource(Res.string.export_section_summary),
                    checked = includeSummary,
                    onCheckedChange = { includeSummary = it },
                )
                SectionCheckbox(
                    label = stringResource(Res.string.export_section_topics),
                    checked = includeTopics,
                    onCheckedChange = { includeTopics = it },
                )
                SectionCheckbox(
                    label = stringResource(Res.string.export_section_analysis),
                    checked = includeAnalysis,
                    onCheckedChange = { includeAnalysis = it },
                )
                SectionCheckbox(
                    label = stringResource(Res.string.export_section_keywords),
                    checked = includeKeywords,
                    onCheckedChange = { includeKeywords = it },
                )
                SectionCheckbox(
                    label = stringResource(Res.string.export_section_timeline),
                    checked = includeTimeline,
                    onCheckedChange = { includeTimeline = it },
                )
                SectionCheckbox(
                    label = stringResource(Res.string.export_section_transcript),
                    checked = includeTranscript,
                    onCheckedChange = { includeTranscript = it },
                )

                // This larger gap than the xs spacers separates the section list from the format
                // group.
                Spacer(Modifier.height(Dimens.spacing_m))
                Text(
                    text = stringResource(Res.string.export_dialog_format),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(Dimens.spacing_xs))
                // Both radios read and write the single format variable, so selecting one
                // deselects the other. Each row's selected value is derived by comparing against
                // the current format rather than being stored per row.
                FormatRadio(
                    label = stringResource(Res.string.export_format_pdf),
                    selected = format == ExportFormat.PDF,
                    onClick = { format = ExportFormat.PDF },
                )
                FormatRadio(
                    label = stringResource(Res.string.export_format_markdown),
                    selected = format == ExportFormat.MARKDOWN,
                    onClick = { format = ExportFormat.MARKDOWN },
                )
            }
        },
    )
}

@Suppress("UnusedPrivateMember")
@Composable
internal fun SectionCheckbox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Each row fills the width and has small vertical padding, which keeps the rows evenly spaced.
    // The label is plain Text with no click handler, so only the checkbox itself toggles.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.spacing_xxs),
    ) {
        // The callback is passed straight through and the row keeps no state, so the box changes
        // only when the caller passes a new checked value.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Spacer(Modifier.width(Dimens.spacing_xs))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

@Suppress("UnusedPrivateMember")
@Composable
internal fun FormatRadio(label: String, selected: Boolean, onClick: () -> Unit) {
    // This uses the same layout as SectionCheckbox, so radio rows line up with checkbox rows in
    // the dialog.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.spacing_xxs),
    ) {
        // The row stores no selection of its own; the selected value it shows always comes from
        // the caller, and a tap is only reported through onClick.
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(Dimens.spacing_xs))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

// =====================================================================
// PREVIEWS
// =====================================================================

@Preview
@Composable
private fun ExportDialogPreview() {
    // This renders the dialog in its default state: PDF selected, all sections ticked and confirm
    // enabled. The callbacks do nothing, so pressing confirm or cancel changes nothing.
    GarvozoTheme {
        ExportDialog(
            onDismiss = {},
            onConfirm = { _, _ -> },
        )
    }
}

@Preview
@Composable
private fun SectionCheckboxCheckedPreview() {
    GarvozoTheme {
        // The checked and unchecked previews form a pair, so both visual states of the row can be
        // compared side by side.
        SectionCheckbox(label = "Transcript", checked = true, onCheckedChange = {})
    }
}

@Preview
@Composable
private fun SectionCheckboxUncheckedPreview() {
    GarvozoTheme {
        // The unchecked counterpart to the preview above, with a different label.
        SectionCheckbox(label = "Analysis", checked = false, onCheckedChange = {})
    }
}

@Preview
@Composable
private fun FormatRadioSelectedPreview() {
    GarvozoTheme {
        // The selected and unselected previews form a pair covering both visual states of a format
        // row.
        FormatRadio(label = "PDF document", selected = true, onClick = {})
    }
}

@Preview
@Composable
private fun FormatRadioUnselectedPreview() {
    GarvozoTheme {
        // The unselected counterpart to the preview above; its onClick is a no-op, so tapping it
        // in the preview never selects it.
        FormatRadio(label = "Markdown file", selected = false, onClick = {})
    }
}
