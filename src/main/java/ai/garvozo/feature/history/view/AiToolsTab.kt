package ai.garvozo.feature.history.view

import ai.garvozo.feature.documents.model.DOCUMENT_TEMPLATES
import ai.garvozo.feature.documents.viewmodel.DocumentIntent
import ai.garvozo.feature.documents.viewmodel.DocumentViewModel
import ai.garvozo.ui.asString
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.ai_tools_btn_new
import garvozo.composeapp.generated.resources.history_untitled
import org.jetbrains.compose.resources.stringResource

/**
 * The AI tools tab: the session's generated documents (loaded for [sessionSummaryId], the
 * session id documents are keyed by), a button that opens the template choice, and a bar while
 * documents are being generated. A document opens through [onSelectDocument].
 */
@Composable
fun AiToolsTab(
    sessionSummaryId: String,
    documentVm: DocumentViewModel,
    onSelectDocument: (String) -> Unit,
    onGenerateClick: () -> Unit,
) {
    val state by documentVm.uiState.collectAsState()
    LaunchedEffect(sessionSummaryId) { documentVm.dispatch(DocumentIntent.LoadDocuments(sessionSummaryId)) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            Button(onClick = onGenerateClick, enabled = !state.isGenerating) {
                Icon(Icons.Default.Add, contentDescription = null)
                Text(stringResource(Res.string.ai_tools_btn_new))
            }
        }
        if (state.isGenerating) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it.asString(), color = MaterialTheme.colorScheme.error) }
        if (state.isLoading && !state.hasLoaded) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
            items(state.documents, key = { it.id }) { doc ->
                val template = DOCUMENT_TEMPLATES.firstOrNull { it.type == doc.type }
                Card(onClick = {
                    documentVm.dispatch(DocumentIntent.SelectDocument(doc.id))
                    onSelectDocument(doc.id)
                }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Dimens.spacing_s_plus_extra)) {
                        Text(doc.title?.takeIf { it.isNotBlank() } ?: template?.let { stringResource(it.nameRes) } ?: stringResource(Res.string.history_untitled),
                            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Text(listOfNotNull(template?.let { stringResource(it.nameRes) }, formatDateTime(doc.createdAt)).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
