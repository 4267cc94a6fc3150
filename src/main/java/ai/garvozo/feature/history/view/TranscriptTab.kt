/*
 * Shows one session's transcript and lets the user rename its speakers. Keyword hits are grouped
 * by keyword into chips ordered by their earliest hit, and clicking a chip scrolls the shared
 * listState in a coroutine. Lines come from ResourceContent's success branch, sorted by start
 * time. A clicked speaker id is held in renaming, which opens the dialog. Saving reports the
 * trimmed name through onSpeakerRename, while the caller owns the name map that is read back here.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.speaker_default_name
import garvozo.composeapp.generated.resources.speaker_edit_cancel
import garvozo.composeapp.generated.resources.speaker_edit_label
import garvozo.composeapp.generated.resources.speaker_edit_save
import garvozo.composeapp.generated.resources.speaker_edit_title
import garvozo.composeapp.generated.resources.user_name_fallback
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The Transcript tab: the keyword hits as chips (a chip scrolls to the first line at or after its
 * first hit; hits carry absolute epoch ms, so the call start [startIso] is taken off), then the
 * lines with their time from the start. A speaker's name opens a rename dialog; the microphone
 * user (-1) is not renamed.
 */
@Composable
fun TranscriptTab(
    transcriptRes: Resource<List<TranscriptSegmentDto>>,
    matchesRes: Resource<List<HistoryRepository.KeywordMatchDto>>,
    speakerNames: Map<Int, String>,
    startIso: String,
    onSpeakerRename: (Int, String) -> Unit,
    onRetry: () -> Unit,
) {
    val defaultFmt = stringResource(Res.string.speaker_default_name)
    val micName = stringResource(Res.string.user_name_fallback)
    // Id of the speaker whose rename dialog is open; null means no dialog is shown.
    var renaming by remember { mutableStateOf<Int?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // An unparseable startIso falls back to 0, so hit times stay absolute epoch ms and every chip
    // then scrolls to the last line.
    val startEpochMs = remember(startIso) { runCatching { java.time.Instant.parse(startIso).toEpochMilli() }.getOrDefault(0L) }
    val chips = remember(matchesRes, startEpochMs) {
        ((matchesRes as? Resource.Success)?.data ?: emptyList()).groupBy { it.keyword }.map { (k, hits) ->
            KeywordChipModel(k, hits.size, (hits.minOf { it.timestamp } - startEpochMs).coerceAtLeast(0))
        }.sortedBy { it.firstRelativeMs }
    }
    ResourceContent(transcriptRes, onRetry) { segments ->
        val lines = remember(segments) {
            // The segment's startTimeMs serves as both the shown time and timestampMs, which chip
            // clicks compare with the relative hit times.
            segments.sortedBy { it.startTimeMs }.map { TranscriptUiModel(it.speakerId, it.text, formatSessionDuration(it.startTimeMs), it.startTimeMs) }
        }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
            if (chips.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_xs)) {
                    // A chip scrolls to the last line starting at or before its first hit, or to
                    // index 0 when the hit precedes every line. For example, lines at 0, 20000 and
                    // 40000 ms with a hit at 30000 ms give index 1. Indexes match because the
                    // LazyColumn holds only these lines.
                    chips.forEach { chip ->
                        AssistChip(onClick = {
                            val at = lines.indexOfLast { it.timestampMs <= chip.firstRelativeMs }.coerceAtLeast(0)
                            scope.launch { listState.animateScrollToItem(at) }
                        }, label = { Text("${chip.keyword} (${chip.count})") })
                    }
                }
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
                itemsIndexed(lines) { _, line ->
                    val name = if (line.speakerId == -1) micName else speakerNames[line.speakerId] ?: defaultFmt.format(line.speakerId)
                    Column(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
                            // Only ids 0 and above are clickable, so the microphone user (-1) and
                            // any other negative id can never open the rename dialog.
                            Text(name, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = if (line.speakerId >= 0) Modifier.clickable { renaming = line.speakerId } else Modifier)
                            line.timestamp?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        }
                        Text(line.text, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
    // The dialog is drawn outside ResourceContent, so it stays open even if the transcript state
    // changes.
    renaming?.let { id ->
        var alias by remember(id) { mutableStateOf(speakerNames[id] ?: "") }
        // The tab sits in the detail's SelectionContainer; the dialog is another layout hierarchy,
        // so its texts stay out of that selection (a mouse press in it would fail otherwise).
        DisableSelection {
            // The alias is reset for each id by remember(id) and starts from the current name, or
            // empty. Save stays disabled while the alias is blank, and both Save and dismiss close
            // the dialog by clearing renaming.
            AlertDialog(
                onDismissRequest = { renaming = null },
                title = { Text(stringResource(Res.string.speaker_edit_title)) },
                text = { OutlinedTextField(alias, { alias = it }, label = { Text(stringResource(Res.string.speaker_edit_label, id)) }, singleLine = true) },
                confirmButton = {
                    TextButton(onClick = { onSpeakerRename(id, alias.trim()); renaming = null }, enabled = alias.isNotBlank()) {
                        Text(stringResource(Res.string.speaker_edit_save))
                    }
                },
                dismissButton = { TextButton(onClick = { renaming = null }) { Text(stringResource(Res.string.speaker_edit_cancel)) } },
            )
        }
    }
}
