/*
 * Shows one document from the view model's state as a full screen: a top row of actions, a message
 * line for export results and view-model errors, and a body that shows either the rendered
 * markdown or a raw editor. Most actions go back to the view model as a DocumentIntent, but copy
 * and PDF export run here. Copy writes the stored content to the clipboard. Export asks for a
 * target through an AWT save dialog and hands it to PdfExportService in a coroutine. Edit mode,
 * the seed title and the content version come from the view model, while this screen holds only
 * the unsaved text buffers, the export message and the delete-dialog flag.
 */
package ai.garvozo.feature.documents.view

import ai.garvozo.feature.documents.viewmodel.DocumentIntent
import ai.garvozo.feature.export.PdfExportService
import ai.garvozo.feature.documents.viewmodel.DocumentViewModel
import ai.garvozo.ui.asString
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.ai_tools_btn_copy
import garvozo.composeapp.generated.resources.ai_tools_btn_delete
import garvozo.composeapp.generated.resources.ai_tools_btn_edit
import garvozo.composeapp.generated.resources.ai_tools_confirm_delete_body
import garvozo.composeapp.generated.resources.ai_tools_confirm_delete_title
import garvozo.composeapp.generated.resources.ai_tools_custom_dialog_cancel
import garvozo.composeapp.generated.resources.ai_tools_export_pdf
import garvozo.composeapp.generated.resources.export_error
import garvozo.composeapp.generated.resources.export_success
import garvozo.composeapp.generated.resources.summary_field_type
import garvozo.composeapp.generated.resources.cd_back
import garvozo.composeapp.generated.resources.cd_save
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The document selected in [documentVm] (DocumentIntent.SelectDocument), read as rendered
 * markdown, or edited (title and raw markdown with its toolbar and preview). Delete asks first,
 * then removes the document from the session [sessionSummaryId] and goes back.
 */
@Composable
fun DocumentDetailScreen(
    documentVm: DocumentViewModel,
    sessionSummaryId: String,
    onBack: () -> Unit,
) {
    // The UI state is read again on each recomposition, and the selected document can be null, so
    // each block below checks it before it acts.
    val state by documentVm.uiState.collectAsState()
    val doc = state.selectedDocument
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // The edit buffers restart from the stored document whenever the view model bumps the
    // content version (select, cancel, reload) or editing starts.
    var content by remember(doc?.id, state.contentVersion, state.isEditing) { mutableStateOf(TextFieldValue(doc?.content.orEmpty())) }
    // The title buffer is seeded from state.editingTitle rather than from the document. It shares
    // the content buffer's keys, so both buffers reset together.
    var title by remember(doc?.id, state.contentVersion, state.isEditing) { mutableStateOf(state.editingTitle) }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The export result is shown where errors are; resolved here because the click isn't composable.
    var exportMessage by remember { mutableStateOf<String?>(null) }
    val exportTitle = stringResource(Res.string.ai_tools_export_pdf)
    val labelType = stringResource(Res.string.summary_field_type)
    val exportSuccess = stringResource(Res.string.export_success)
    val exportError = stringResource(Res.string.export_error)

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(Dimens.spacing_m), verticalAlignment = Alignment.CenterVertically) {
                // When editing, Back first dispatches CancelEdit so the view model leaves edit
                // mode and the unsaved buffers are dropped. It then calls onBack in either case.
                IconButton(onClick = { if (state.isEditing) documentVm.dispatch(DocumentIntent.CancelEdit); onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.cd_back))
                }
                Spacer(Modifier.width(Dimens.spacing_s))
                if (state.isEditing) {
                    OutlinedTextField(title, { title = it }, Modifier.weight(1f), singleLine = true)
                    IconButton(onClick = { documentVm.dispatch(DocumentIntent.CancelEdit) }) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(Res.string.ai_tools_custom_dialog_cancel))
                    }
                    // SaveEdit carries both buffers, the text of the content field and the title.
                    // With no document the click does nothing.
                    IconButton(onClick = { doc?.let { documentVm.dispatch(DocumentIntent.SaveEdit(it.id, content.text, title)) } }) {
                        Icon(Icons.Filled.Check, contentDescription = stringResource(Res.string.cd_save))
                    }
                } else {
                    // The heading falls back to the document type when there is no title, and to
                    // an empty string when no document is selected.
                    Text(
                        doc?.title ?: doc?.type.orEmpty(), Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                    )
                    if (doc != null) {
                        IconButton(onClick = { clipboard.setText(AnnotatedString(doc.content.orEmpty())) }) {
                            Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(Res.string.ai_tools_btn_copy))
                        }
                        // The save dialog has no parent frame. Making it visible blocks this click
                        // handler until the user closes it.
                        IconButton(onClick = {
                            val dialog = FileDialog(null as Frame?, exportTitle, FileDialog.SAVE).apply {
                                // The suggested file name is the title, or else the type, with
                                // spaces turned into underscores. For example, "Weekly notes"
                                // becomes "Weekly_notes.pdf".
                                file = "${(doc.title ?: doc.type).replace(" ", "_")}.pdf"
                            }
                            dialog.isVisible = true
                            if (dialog.directory != null && dialog.file != null) {
                                // A cancelled dialog leaves directory or file null, so nothing is
                                // exported and the earlier message stays.
                                val file = File(dialog.directory, dialog.file)
                                scope.launch {
                                    // The result folds into one line of text. On success it is the
                                    // success string formatted with the file name. On failure it
                                    // is the error string with "%s" replaced by the exception
                                    // message, or by an empty string when the exception has none.
                                    // A new export overwrites the earlier message.
                                    exportMessage = PdfExportService.exportDocumentToPdf(
                                        file, doc.title.orEmpty(), doc.type, doc.content,
                                        labelType = labelType, labelEmpty = "",
                                    ).fold({ exportSuccess.format(file.name) }, { exportError.replace("%s", it.message.orEmpty()) })
                                }
                            }
                        }) {
                            Icon(Icons.Filled.FileDownload, contentDescription = exportTitle)
                        }
                        // Entering edit mode flips state.isEditing, which is one of the buffers'
                        // remember keys. This reseeds both buffers from the stored document.
                        IconButton(onClick = { documentVm.dispatch(DocumentIntent.EnterEditMode(doc.id)) }) {
                            Icon(Icons.Filled.Edit, contentDescription = stringResource(Res.string.ai_tools_btn_edit))
                        }
                        // This only opens the confirmation dialog below. The delete intent is
                        // dispatched from there.
                        IconButton(onClick = { showDeleteConfirm = true }) {
                            Icon(Icons.Filled.Delete, stringResource(Res.string.ai_tools_btn_delete), tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
            // The message stays until another export replaces it or the screen leaves composition.
            exportMessage?.let {
                Text(it, Modifier.padding(horizontal = Dimens.spacing_m), style = MaterialTheme.typography.bodySmall)
            }
            // A view-model error is resolved to text with asString and shown under the export
            // message.
            state.error?.let {
                Text(
                    it.asString(), Modifier.padding(horizontal = Dimens.spacing_m),
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                )
            }
            // The body takes all the height left under the header and message lines.
            Box(Modifier.weight(1f).fillMaxWidth().padding(Dimens.spacing_m)) {
                when {
                    // With no selected document the body stays empty.
                    doc == null -> Unit
                    // The editor writes only into the local buffer. Nothing is stored until
                    // SaveEdit is dispatched.
                    state.isEditing -> MarkdownRawEditor(content, { content = it }, Modifier.fillMaxSize())
                    else -> MarkdownViewer(doc.content.orEmpty(), Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
                }
            }
        }
    }

    // The dialog is drawn outside the Surface and only while a document is selected. Confirming
    // clears the flag, dispatches DeleteDocument with the document id and sessionSummaryId, and
    // calls onBack at once without waiting for the delete to finish.
    if (showDeleteConfirm && doc != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    documentVm.dispatch(DocumentIntent.DeleteDocument(doc.id, sessionSummaryId))
                    onBack()
                }) { Text(stringResource(Res.string.ai_tools_btn_delete), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text(stringResource(Res.string.ai_tools_custom_dialog_cancel)) }
            },
            title = { Text(stringResource(Res.string.ai_tools_confirm_delete_title)) },
            text = { Text(stringResource(Res.string.ai_tools_confirm_delete_body)) },
        )
    }
}
