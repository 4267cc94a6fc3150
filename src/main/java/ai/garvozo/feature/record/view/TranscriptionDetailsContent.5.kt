package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.ui.theme.Dimens
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val ignoreAutoPartialToggle: (Boolean) -> Unit = {}

@Composable
private fun TranscriptionSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

@Composable
private fun TranscriptionEditSpeakerDialog(
    showEditSpeakerDialog: MutableState<Boolean>,
    editingSpeakerId: MutableState<Int?>,
    editingSpeakerName: MutableState<String>,
    onConfirmEditSpeaker: (Int, String) -> Unit
) {
    if (readShowEditSpeakerDialog(showEditSpeakerDialog)) {
        // Dismissing only hides the dialog. The stored id and name stay until the next edit
        // overwrites them.
        TranscriptionEditSpeakerNameDialog(
            speakerName = readEditingSpeakerName(editingSpeakerName),
            onConfirm = { newName ->
                confirmEditSpeaker(
                    onConfirmEditSpeaker = onConfirmEditSpeaker,
                    newName = newName,
                    editingSpeakerId = editingSpeakerId,
                    showEditSpeakerDialog = showEditSpeakerDialog
                )
            },
            onDismiss = { writeShowEditSpeakerDialog(showEditSpeakerDialog, false) }
        )
    }
}

// Content of the AnimatedVisibility that shows while the transcript is not scrolled to the end.
@Composable
private fun AnimatedVisibilityScope.TranscriptionScrollToEndButton(
    listState: LazyListState,
    transcriptItems: List<TranscriptItem>,
    coroutineScope: CoroutineScope
) {
    SmallFloatingActionButton(
        onClick = remember(coroutineScope, listState, transcriptItems) {
            {
                coroutineScope.launch {
                    // On an empty list lastIndex is -1, so the scroll is skipped rather than given
                    // a negative index.
                    if (transcriptItems.isNotEmpty()) {
                        listState.animateScrollToItem(transcriptItems.lastIndex)
                    }
                }
            }
        },
        containerColor = fabContainerColor(MaterialTheme.colorScheme).copy(alpha = 0.5f),
        contentColor = fabContentColor(MaterialTheme.colorScheme).copy(alpha = 0.5f),
        elevation = FloatingActionButtonDefaults.elevation(defaultElevation = Dimens.elevation_none)
    ) {
        Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = null)
    }
}

private fun readIsAtBottom(isAtBottom: State<Boolean>): Boolean = isAtBottom.value

private inline fun confirmEditSpeaker(
    editingSpeakerId: MutableState<Int?>,
    newName: String,
    onConfirmEditSpeaker: (Int, String) -> Unit,
    showEditSpeakerDialog: MutableState<Boolean>
) {
    // Throws IllegalArgumentException if no speaker id is set. The dialog only opens from
    // onEditSpeaker, which writes the id before the show flag, so the id should be present here.
    val speakerId = requireNotNull(readEditingSpeakerId(editingSpeakerId))
    // The callback runs before the dialog is hidden, so if it throws, the dialog stays open.
    onConfirmEditSpeaker(speakerId, newName)
    writeShowEditSpeakerDialog(showEditSpeakerDialog, false)
}

// Matches the phrase only as a whole word.
private fun wordBoundaryPattern(phrase: String): CharSequence = "\\b" + Regex.escape(phrase) + "\\b"

private inline fun Pair<String, String>.keywordChipKey() = first

private inline fun keywordChipKey(chip: Pair<String, String>) = chip.keywordChipKey()

private fun LazyListScope.addKeywordChips(
    keywordChips: List<Pair<String, String>>,
    coroutineScope: CoroutineScope,
    keywordOccurrenceIndices: Map<String, List<Int>>,
    listState: LazyListState,
    keywordNavPositions: MutableState<Map<String, Int>>
) {
    // The first element of each pair is the lazy-list key. Lazy lists reject duplicate keys, so
    // two chips sharing a first value would fail at runtime.
    items(keywordChips, key = { keywordChipKey(it) }) { chip ->
        KeywordChipItem(
            chip = chip,
            coroutineScope = coroutineScope,
            keywordOccurrenceIndices = keywordOccurrenceIndices,
            listState = listState,
            keywordNavPositions = keywordNavPositions
        )
    }
}

private fun LazyListScope.addTranscriptItems(
    transcriptItems: List<TranscriptItem>,
    highlightRegex: Regex,
    detectionPhrases: Set<String>,
    state: RecordState,
    editingSpeakerId: MutableState<Int?>,
    editingSpeakerName: MutableState<String>,
    showEditSpeakerDialog: MutableState<Boolean>
) {
    // Inside onEditSpeaker, the id and name are written before the show flag. The dialog then
    // reads both on the recomposition that shows it. Items have no key, so they are tracked by
    // position.
    items(transcriptItems) { item ->
        TranscriptItemEntry(
            item = item,
            highlightRegex = highlightRegex,
            detectionPhrases = detectionPhrases,
            state = state,
            onEditSpeaker = { speakerId, speakerName ->
                writeEditingSpeakerId(editingSpeakerId, speakerId)
                writeEditingSpeakerName(editingSpeakerName, speakerName)
                writeShowEditSpeakerDialog(showEditSpeakerDialog, true)
            }
        )
    }
}

private inline fun fabContainerColor(colorScheme: ColorScheme) = colorScheme.primaryContainer

private inline fun fabContentColor(colorScheme: ColorScheme) = colorScheme.onPrimaryContainer

@Composable
private fun partialSummaryItem(
    partialSummary: PartialSummary,
    state: RecordState,
    speakerDefaultFmt: String
) {
    PartialSummaryEntry(
        partialSummary = partialSummary,
        state = state,
        speakerDefaultFmt = speakerDefaultFmt
    )
}

private fun LazyListScope.addPartialSummaries(
    state: RecordState,
    speakerDefaultFmt: String
) {
    items(state.partialSummaries) { partialSummary ->
        partialSummaryItem(
            partialSummary = partialSummary,
            state = state,
            speakerDefaultFmt = speakerDefaultFmt
        )
    }
}

private fun readShowEditSpeakerDialog(showEditSpeakerDialog: MutableState<Boolean>): Boolean = showEditSpeakerDialog.value

private fun writeShowEditSpeakerDialog(
    showEditSpeakerDialog: MutableState<Boolean>,
    value: Boolean
) {
    showEditSpeakerDialog.value = value
}

private fun readEditingSpeakerId(editingSpeakerId: MutableState<Int?>): Int? = editingSpeakerId.value

private fun writeEditingSpeakerId(
    editingSpeakerId: MutableState<Int?>,
    value: Int?
) {
    editingSpeakerId.value = value
}

private fun readEditingSpeakerName(editingSpeakerName: MutableState<String>): String = editingSpeakerName.value

private fun writeEditingSpeakerName(
    editingSpeakerName: MutableState<String>,
    value: String
) {
    editingSpeakerName.value = value
}
