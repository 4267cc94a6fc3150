package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.feature.record.viewmodel.SnackbarMessage
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.speaker_default_name
import garvozo.composeapp.generated.resources.speaker_name_format
import garvozo.composeapp.generated.resources.speaker_unknown
import org.jetbrains.compose.resources.stringResource

@Composable
fun TranscriptionDetailsContent(
    state: RecordState,
    onConfirmEditSpeaker: (speakerId: Int, name: String) -> Unit,
    onToggleAutoPartial: (Boolean) -> Unit = {},
    onRequestManualPartial: () -> Unit = {},
    onClearSnackbar: () -> Unit = {}
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val snack = state.snackbarMessage
    val snackMessage = when (snack) {
        is SnackbarMessage.Str -> snack.value
        is SnackbarMessage.Res -> stringResource(snack.value)
        null -> null
    }
    // Keyed on the resolved text; clearing after the snackbar is dismissed resets the key to null,
    // so the same message can show again later.
    LaunchedEffect(snackMessage) {
        snackMessage?.let {
            snackbarHostState.showSnackbar(it)
            onClearSnackbar()
        }
    }

    val showEditSpeakerDialog = remember { mutableStateOf(false) }
    val editingSpeakerId = remember { mutableStateOf<Int?>(null) }
    val editingSpeakerName = remember { mutableStateOf("") }

    // The dialog needs both the flag and a speaker id to be set.
    if (showEditSpeakerDialog.value && editingSpeakerId.value != null) {
        EditSpeakerNameDialog(
            initialName = editingSpeakerName.value,
            speakerId = editingSpeakerId.value!!,
            onDismiss = { showEditSpeakerDialog.value = false },
            onConfirm = { name ->
                editingSpeakerId.value?.let { onConfirmEditSpeaker(it, name) }
                showEditSpeakerDialog.value = false
            }
        )
    }

    val speakerDefaultFmt = stringResource(Res.string.speaker_default_name)
    val speakerUnknown = stringResource(Res.string.speaker_unknown)
    val speakerNameFmt = stringResource(Res.string.speaker_name_format)

    // Smart Speaker Grouping
    val transcriptItems = remember(state.transcripts, state.speakerOverrides, speakerDefaultFmt, speakerUnknown, speakerNameFmt) {
        val list = mutableListOf<TranscriptUiModel>()
        // The first segment never flushes here, because the text is still empty.
        var currentSpeakerId = -1
        var currentDisplayName = ""
        var currentAvatarName = ""
        var currentText = StringBuilder()
        var currentSegments = 0
        val maxSegmentsPerBubble = 5

        state.transcripts.forEach { segment ->
            val sId = segment.speakerId
            val txt = segment.text
            val defaultName = String.format(speakerDefaultFmt, sId)
            val override = state.speakerOverrides[sId]
            val avatarName = if (sId == -1) speakerUnknown else defaultName
            val dName = if (sId == -1) speakerUnknown else {
                if (override != null) String.format(speakerNameFmt, override, defaultName) else defaultName
            }
            val speakerChanged = sId != currentSpeakerId
            val maxLinesExceeded = currentSegments >= maxSegmentsPerBubble
            // Close the current bubble when the speaker changes or it already holds 5 segments, so
            // 12 segments from one speaker become bubbles of 5, 5 and 2.
            if (currentText.isNotEmpty() && (speakerChanged || maxLinesExceeded)) {
                list.add(TranscriptUiModel(currentSpeakerId, currentDisplayName, currentAvatarName, currentText.toString()))
                currentText.clear()
                currentSegments = 0
            }
            // A new bubble takes its speaker id and names from its first segment; later segments
            // only append text.
            if (currentText.isEmpty()) {
                currentSpeakerId = sId
                currentDisplayName = dName
                currentAvatarName = avatarName
            }
            if (currentText.isNotEmpty()) currentText.append(" ")
            currentText.append(txt)
            currentSegments++
        }
        if (currentText.isNotEmpty()) {
            list.add(TranscriptUiModel(currentSpeakerId, currentDisplayName, currentAvatarName, currentText.toString()))
        }
        list
    }

    // Keyword data
    val keywordChips = remember(state.detections) {
        // Detections are grouped case-insensitively; each chip shows the first spelling seen and
        // the detection count, most frequent first.
        state.detections
            .groupBy { it.keyword.lowercase() }
            .map { (_, dets) -> dets.first().keyword to dets.size }
            .sortedByDescending { it.second }
    }

    val highlightRegex = remember(keywordChips) {
        val keywords = keywordChips.map { it.first }.filter { it.isNotBlank() }
        if (keywords.isEmpty()) null
        else Regex(keywords.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
    }

    val detectionPhrases = remember(state.detections) {
        // Only phrases longer than 3 characters are kept.
        state.detections.map { it.phrase }.filter { it.isNotBlank() && it.length > 3 }.distinct().toSet()
    }

    // Keyword navigation positions
    val keywordNavPositions = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }

    // Keyword occurrence map
    val keywordOccurrenceIndices = remember(keywordChips, transcriptItems) {
        // Keys are lowercased to match the chip grouping; values are indices of the bubbles whose
        // text contains the keyword, ignoring case.
        keywordChips.associate { (keyword, _) ->
            keyword.lowercase() to transcriptItems.indices.filter { idx ->
                transcriptItems[idx].text.contains(keyword, ignoreCase = true)
            }
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        transcriptionContent(
            transcriptItems, state, keywordChips, keywordOccurrenceIndices,
            keywordNavPositions, highlightRegex, detectionPhrases,
            editingSpeakerId, editingSpeakerName, showEditSpeakerDialog,
            onToggleAutoPartial, onRequestManualPartial, speakerDefaultFmt,
            paddingValues
        )
    }
}
