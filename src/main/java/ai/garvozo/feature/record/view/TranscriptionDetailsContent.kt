/*
 * Renders a recording's details screen as two panes: about two thirds for the transcript (speaker
 * bubbles, keyword chips, a jump-to-latest button) and one third for live-context controls above a
 * timeline of partial summaries. TranscriptionDetailsContent derives every list from RecordState
 * inside remember blocks keyed on the fields they read, then passes the results down to
 * transcriptionContent, which fills the lazy lists through small helper functions. It also owns
 * the three MutableState holders for the rename dialog and passes them to the transcript rows, so
 * the rows can open the dialog that this function shows. Snackbar text flows one way: the state
 * carries a message, an effect shows it, then onClearSnackbar is called. buildHighlightedText,
 * replaceSpeakerTags and formatTimeRange are plain functions with no Compose state.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.feature.record.viewmodel.SnackbarMessage
import ai.garvozo.ui.theme.CardSurface
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import ai.garvozo.ui.theme.LocalExtendedTypography
import ai.garvozo.ui.theme.PrimaryAccent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.details_transcription_title
import garvozo.composeapp.generated.resources.live_context_auto_cost
import garvozo.composeapp.generated.resources.live_context_auto_label
import garvozo.composeapp.generated.resources.live_context_auto_label_no_interval
import garvozo.composeapp.generated.resources.live_context_empty_hint
import garvozo.composeapp.generated.resources.live_context_tab_title
import garvozo.composeapp.generated.resources.live_context_update_now
import garvozo.composeapp.generated.resources.live_context_update_now_cooldown
import garvozo.composeapp.generated.resources.live_context_updating
import garvozo.composeapp.generated.resources.speaker_default_name
import garvozo.composeapp.generated.resources.speaker_edit_cancel
import garvozo.composeapp.generated.resources.speaker_edit_label
import garvozo.composeapp.generated.resources.speaker_edit_save
import garvozo.composeapp.generated.resources.speaker_edit_title
import garvozo.composeapp.generated.resources.speaker_name_format
import garvozo.composeapp.generated.resources.speaker_unknown
import kotlin.comparisons.compareBy
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Entry composable for the details tab. Only onSpeakerRename is required; the other callbacks
 * default to no-ops.
 */
@Composable
fun TranscriptionDetailsContent(
    state: RecordState,
    onSpeakerRename: (speakerId: Int, name: String) -> Unit,
    onTogglePartialSummaries: (Boolean) -> Unit = {},
    onRequestManualPartial: () -> Unit = {},
    onClearSnackbar: () -> Unit = {}
) {
    // Remembered so the host and any snackbar it is showing survive recomposition; the Scaffold's
    // SnackbarHost reads this same instance.
    val snackbarHostState = remember { SnackbarHostState() }
    val snack = state.snackbarMessage
    // The resource variant must be resolved here, during composition, because stringResource is
    // composable and cannot run inside the LaunchedEffect below.
    val snackMessage = when (snack) {
        is SnackbarMessage.Str -> snack.value
        is SnackbarMessage.Res -> stringResource(snack.value)
        null -> null
    }
    // Keyed on the resolved text. showSnackbar suspends until the snackbar is dismissed or times
    // out, so onClearSnackbar runs only afterwards. A new text arriving earlier cancels this run,
    // and the clear call for the old message is then skipped. Clearing sets the key to null, so a
    // later identical message changes the key again and is shown.
    LaunchedEffect(snackMessage) {
        snackMessage?.let {
            snackbarHostState.showSnackbar(it)
            onClearSnackbar()
        }
    }

    // The rows write these three holders and this function reads them. The dialog shows only when
    // the flag is true and an id is set.
    val showEditSpeakerDialog = remember { mutableStateOf(false) }
    val editingSpeakerId = remember { mutableStateOf<Int?>(null) }
    val editingSpeakerName = remember { mutableStateOf("") }

    if (showEditSpeakerDialog.value && editingSpeakerId.value != null) {
        // The dialog seeds its text field once when it enters composition. Because it leaves
        // composition when the flag drops, each opening starts from the current
        // editingSpeakerName. onConfirm reads the id again at click time.
        EditSpeakerNameDialog(
            initialName = editingSpeakerName.value,
            speakerId = editingSpeakerId.value!!,
            onDismiss = { showEditSpeakerDialog.value = false },
            onConfirm = { name ->
                editingSpeakerId.value?.let { onSpeakerRename(it, name) }
                showEditSpeakerDialog.value = false
            }
        )
    }

    // Resolved once per composition and used as remember keys below, so a locale change regroups
    // the bubbles with the new names.
    val speakerDefaultFmt = stringResource(Res.string.speaker_default_name)
    val speakerUnknown = stringResource(Res.string.speaker_unknown)
    val speakerNameFmt = stringResource(Res.string.speaker_name_format)

    // Smart Speaker Grouping
    val transcriptItems = remember(state.transcripts, state.speakerOverrides, speakerDefaultFmt, speakerUnknown, speakerNameFmt) {
        // Merges consecutive segments from the same speaker into one bubble, with at most five
        // segments each. Example: speakers 1,1,2,2,2,2,2,2,1 give bubbles [1: 2 segments], [2: 5],
        // [2: 1], [1: 1]. The sixth segment of speaker 2 starts a new bubble because the count
        // reached five.
        val list = mutableListOf<TranscriptUiModel>()
        // -1 is also the id used for an unknown speaker. The first segment never compares against
        // this start value in a way that matters, because nothing is flushed while currentText is
        // empty.
        var currentSpeakerId = -1
        var currentDisplayName = ""
        var currentAvatarName = ""
        var currentText = StringBuilder()
        var currentSegments = 0
        val maxSegmentsPerBubble = 5

        state.transcripts.forEach { segment ->
            val sId = segment.speakerId
            val txt = segment.text
            // The format is applied with the numeric id, for example "Speaker %d" with 3 gives
            // "Speaker 3". It is computed even for id -1, where it goes unused.
            val defaultName = String.format(speakerDefaultFmt, sId)
            val override = state.speakerOverrides[sId]
            // For id -1 both names become the unknown label and any override is ignored. For other
            // ids the avatar always uses the default name, while the display name wraps an
            // existing override together with the default name through speakerNameFmt.
            val avatarName = if (sId == -1) speakerUnknown else defaultName
            val dName = if (sId == -1) speakerUnknown else {
                if (override != null) String.format(speakerNameFmt, override, defaultName) else defaultName
            }
            val speakerChanged = sId != currentSpeakerId
            val maxLinesExceeded = currentSegments >= maxSegmentsPerBubble
            // A bubble is flushed only if text has accumulated, so the first segment never
            // produces an empty bubble.
            if (currentText.isNotEmpty() && (speakerChanged || maxLinesExceeded)) {
                list.add(TranscriptUiModel(currentSpeakerId, currentDisplayName, currentAvatarName, currentText.toString()))
                currentText.clear()
                currentSegments = 0
            }
            // A bubble's speaker and names come from its first segment. Later segments in the same
            // bubble have the same id, so they cannot differ.
            if (currentText.isEmpty()) {
                currentSpeakerId = sId
                currentDisplayName = dName
                currentAvatarName = avatarName
            }
            // Segments are joined with a single space, and the first segment gets no leading
            // space.
            if (currentText.isNotEmpty()) currentText.append(" ")
            currentText.append(txt)
            currentSegments++
        }
        // Flushes the last open bubble. An empty transcript yields an empty list.
        if (currentText.isNotEmpty()) {
            list.add(TranscriptUiModel(currentSpeakerId, currentDisplayName, currentAvatarName, currentText.toString()))
        }
        list
    }

    // Keyword data
    val keywordChips = remember(state.detections) {
        // Groups detections case-insensitively. Each chip shows the first detection's spelling and
        // the group's size, sorted by count, highest first. groupBy keeps first-seen order and the
        // sort is stable, so ties stay in order of first appearance. Example: "AI", "ai", "Cloud"
        // gives ("AI", 2) then ("Cloud", 1).
        state.detections
            .groupBy { it.keyword.lowercase() }
            .map { (_, dets) -> dets.first().keyword to dets.size }
            .sortedByDescending { it.second }
    }

    // Builds one case-insensitive alternation of escaped keywords, longest first, so "data lake"
    // wins over "data" at the same start position. The value is null when there is no non-blank
    // keyword, and buildHighlightedText then skips keyword matching.
    val highlightRegex = remember(keywordChips) {
        val keywords = keywordChips.map { it.first }.filter { it.isNotBlank() }
        if (keywords.isEmpty()) null
        else Regex(keywords.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
    }

    // Only phrases longer than three characters are kept, and the set removes duplicates.
    val detectionPhrases = remember(state.detections) {
        state.detections.map { it.phrase }.filter { it.isNotBlank() && it.length > 3 }.distinct().toSet()
    }

    // Keyword navigation positions
    val keywordNavPositions = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }

    // Keyword occurrence map
    val keywordOccurrenceIndices = remember(keywordChips, transcriptItems) {
        // Maps each lowercased keyword to the indices of the bubbles whose text contains it,
        // ignoring case. The lowercased key matches how the chips were grouped. The map is rebuilt
        // whenever the bubbles regroup, so the indices always refer to the current list. A keyword
        // found in no bubble maps to an empty list.
        keywordChips.associate { (keyword, _) ->
            keyword.lowercase() to transcriptItems.indices.filter { idx ->
                transcriptItems[idx].text.contains(keyword, ignoreCase = true)
            }
        }
    }

    // The Scaffold's padding values are passed on so that content is inset by them.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        transcriptionContent(
            transcriptItems, state, keywordChips, keywordOccurrenceIndices,
            keywordNavPositions, highlightRegex, detectionPhrases,
            editingSpeakerId, editingSpeakerName, showEditSpeakerDialog,
            onTogglePartialSummaries, onRequestManualPartial, speakerDefaultFmt,
            paddingValues
        )
    }
}

/**
 * A small info icon used as the tooltip's anchor. Its null contentDescription makes accessibility
 * services skip it.
 */
@Composable
private fun TooltipAnchor() {
    val iconSize = Dimens.icon_size_small

    Icon(
        imageVector = Icons.Default.Info,
        contentDescription = null,
        modifier = Modifier.size(iconSize),
        tint = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f)
    )
}

/** Corpo da aba Detalhes: transcrição à esquerda e contexto ao vivo à direita. */
@Composable
private fun transcriptionContent(
    transcriptItems: List<TranscriptUiModel>,
    state: RecordState,
    keywordChips: List<Pair<String, Int>>,
    keywordOccurrenceIndices: Map<String, List<Int>>,
    keywordNavPositions: MutableState<Map<String, Int>>,
    highlightRegex: Regex?,
    detectionPhrases: Set<String>,
    editingSpeakerId: MutableState<Int?>,
    editingSpeakerName: MutableState<String>,
    showEditSpeakerDialog: MutableState<Boolean>,
    onToggleAutoPartial: (Boolean) -> Unit,
    onRequestManualPartial: () -> Unit,
    speakerDefaultFmt: String,
    padding: PaddingValues,
) {
    // Scaffold padding is applied first, then an extra spacing_l inset around both panes.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(Dimens.spacing_l),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // ── Left column (2/3): full-height transcription so LazyColumn can scroll when needed ──
        Column(
            modifier = Modifier
                .weight(2f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Cabeçalho compacto: título + tooltip
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = Dimens.spacing_s),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Section title for the transcript pane.
                Text(
                    text = stringResource(Res.string.details_transcription_title),
                    style = LocalExtendedTypography.current.sectionTitle
                )
                // The tooltip state starts hidden and is persistent, so once shown the tooltip
                // stays until the user dismisses it instead of timing out.
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                    tooltip = ComposableSingletonsTranscriptionDetailsContentKt.lambda2004307167,
                    state = rememberTooltipState(
                        initialIsVisible = false,
                        isPersistent = true
                    ),
                ) {
                    // The info icon is the tap target that opens the tooltip.
                    TooltipAnchor()
                }
            }

            // One list state is shared by the transcript list, the chip row and the scroll button,
            // so chips and the button can scroll the transcript. The coroutine scope follows this
            // composition, so any launched scroll is cancelled when the pane leaves.
            val listState = rememberLazyListState()
            val coroutineScope = rememberCoroutineScope()

            // derivedStateOf makes readers recompose only when the boolean flips, not on every
            // scroll frame. An empty list counts as at the bottom. Example: with 10 items, last
            // visible index 9 gives true and 7 gives false.
            val isAtBottom by remember {
                derivedStateOf {
                    val layoutInfo = listState.layoutInfo
                    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                    val totalItems = layoutInfo.totalItemsCount
                    if (totalItems == 0) true else (lastVisibleItem?.index ?: 0) >= totalItems - 1
                }
            }

            // Runs on every change to the bubble list, whether a new segment or a regroup, and
            // animates to the newest bubble even if the user had scrolled up.
            LaunchedEffect(transcriptItems) {
                scrollTranscriptToLatest(transcriptItems, listState)
            }

            // The chip row is left out entirely when no keyword was detected.
            if (keywordChips.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = Dimens.spacing_s),
                    contentPadding = PaddingValues(horizontal = Dimens.spacing_xs),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                ) {
                    // this is the LazyRow's LazyListScope, passed explicitly because the helper is
                    // a plain function.
                    keywordChipItems(
                        keywordChips = keywordChips,
                        coroutineScope = coroutineScope,
                        keywordOccurrenceIndices = keywordOccurrenceIndices,
                        listState = listState,
                        keywordNavPositions = keywordNavPositions,
                        scope = this,
                    )
                }
            }

            // The Box overlays the scroll button on top of the list.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Spacing between bubbles is spacing_m_plus.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing_m_plus)
                ) {
                    transcriptItemRows(
                        transcriptItems = transcriptItems,
                        highlightRegex = highlightRegex,
                        detectionPhrases = detectionPhrases,
                        state = state,
                        editingSpeakerId = editingSpeakerId,
                        editingSpeakerName = editingSpeakerName,
                        showEditSpeakerDialog = showEditSpeakerDialog,
                        scope = this,
                    )
                }
                // The button hides while any scroll runs, user drag or programmatic, and on an
                // empty transcript, so it only shows once the list is at rest above the last item.
                // Named in full, so the Box's own overload is taken and not the outer Column's.
                androidx.compose.animation.AnimatedVisibility(
                    visible = !isAtBottom && !listState.isScrollInProgress && transcriptItems.isNotEmpty(),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = Dimens.spacing_m),
                    enter = fadeIn() + scaleIn(),
                    exit = fadeOut() + scaleOut()
                ) {
                    // The button lives inside AnimatedVisibility, so it fades and scales in and
                    // out.
                    scrollToBottomButton(
                        coroutineScope = coroutineScope,
                        listState = listState,
                        transcriptItems = transcriptItems,
                    )
                }
            }
        }

        // Gap between the two panes.
        Spacer(Modifier.width(Dimens.spacing_l))

        // ── Right column (1/3): contexto ao vivo ──
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Section title for the live-context pane.
            Text(
                text = stringResource(Res.string.live_context_tab_title),
                modifier = Modifier.padding(bottom = Dimens.spacing_m),
                style = LocalExtendedTypography.current.sectionTitle,
            )
            // Live context controls
            LiveContextControls(
                state = state,
                onToggleAutoPartial = onToggleAutoPartial,
                onRequestManualPartial = onRequestManualPartial,
            )
            // Gap between the controls card and the timeline.
            Spacer(Modifier.height(Dimens.spacing_m))

            // With no summaries, a centred hint fills the remaining height of the pane.
            if (state.partialSummaries.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(Res.string.live_context_empty_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // Remembered inside the else branch, so when the summaries list empties, the
                // timeline's scroll position is discarded with it.
                val timelineListState = rememberLazyListState()
                // Keyed on the size, so only additions or removals trigger a scroll; an in-place
                // edit of an existing summary does not.
                LaunchedEffect(state.partialSummaries.size) {
                    scrollTimelineToEnd(state, timelineListState)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = timelineListState,
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing_xs),
                ) {
                    // Despite its name, this fills the timeline with one entry per partial
                    // summary.
                    speakerListContent(
                        state = state,
                        speakerDefaultFmt = speakerDefaultFmt,
                        scope = this,
                    )
                }
            }
        }
    }
}

/** Brings the newest bubble into view. */
private suspend fun scrollTranscriptToLatest(transcriptItems: List<TranscriptUiModel>, listState: LazyListState) {
    // The guard matters because lastIndex is -1 on an empty list.
    if (transcriptItems.isNotEmpty()) listState.animateScrollToItem(transcriptItems.lastIndex)
}

/**
 * Emits one chip per keyword into the LazyRow, using the shared list state and navigation
 * positions.
 */
private fun keywordChipItems(
    keywordChips: List<Pair<String, Int>>,
    coroutineScope: CoroutineScope,
    keywordOccurrenceIndices: Map<String, List<Int>>,
    listState: LazyListState,
    keywordNavPositions: MutableState<Map<String, Int>>,
    scope: LazyListScope,
) {
    // The keyword is the lazy-list key. Chips are grouped by keyword, so no two share one.
    scope.items(
        count = keywordChips.size,
        key = ItemsKeyLookup4({ it.first }, keywordChips),
        contentType = ItemsContentTypeLookup4(ItemsDefaultKey4, keywordChips),
    ) { index ->
        KeywordChipItem4(keywordChips, coroutineScope, keywordOccurrenceIndices, listState, keywordNavPositions)(this, index)
    }
}

/**
 * Emits one row per bubble, passing the highlight data and the rename-dialog holders to each row.
 */
private fun transcriptItemRows(
    transcriptItems: List<TranscriptUiModel>,
    highlightRegex: Regex?,
    detectionPhrases: Set<String>,
    state: RecordState,
    editingSpeakerId: MutableState<Int?>,
    editingSpeakerName: MutableState<String>,
    showEditSpeakerDialog: MutableState<Boolean>,
    scope: LazyListScope,
) {
    // Items have no key, so they are tracked by position.
    scope.items(
        count = transcriptItems.size,
        contentType = ItemsContentTypeLookup5(ItemsDefaultKey5, transcriptItems),
    ) { index ->
        TranscriptionItemContent(
            transcriptItems, highlightRegex, detectionPhrases, state, editingSpeakerId, editingSpeakerName, showEditSpeakerDialog,
        )(this, index)
    }
}

// Content of the AnimatedVisibility that shows while the transcript is not scrolled to the end.
@Composable
private fun scrollToBottomButton(
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    transcriptItems: List<TranscriptUiModel>,
) {
    // The click lambda is remembered against its captured values, so it stays the same object
    // across recompositions until one of them changes. Emptiness is checked again when the scroll
    // launches.
    SmallFloatingActionButton(
        onClick = remember(coroutineScope, listState, transcriptItems) {
            {
                coroutineScope.launch {
                    if (transcriptItems.isNotEmpty()) {
                        listState.animateScrollToItem(transcriptItems.lastIndex)
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f),
        elevation = FloatingActionButtonDefaults.elevation(defaultElevation = Dimens.elevation_none),
        content = ComposableSingletonsTranscriptionDetailsContentKt.lambda295302761,
    )
}

/** Brings the newest partial summary into view. */
private suspend fun scrollTimelineToEnd(state: RecordState, timelineListState: LazyListState) {
    // Same guard as the transcript scroll: nothing happens when the list is empty.
    if (state.partialSummaries.isNotEmpty()) timelineListState.animateScrollToItem(state.partialSummaries.lastIndex)
}

/** The live-context timeline: one entry per partial summary, keyed by its id. */
private fun speakerListContent(state: RecordState, speakerDefaultFmt: String, scope: LazyListScope) {
    // Keying by summary id keeps each entry's identity while new summaries are appended.
    scope.items(
        count = state.partialSummaries.size,
        key = ItemsKeyLookup6({ it.id }, state.partialSummaries),
        contentType = ItemsContentTypeLookup6(ItemsDefaultKey6, state.partialSummaries),
    ) { index ->
        SummaryItemContent(state.partialSummaries, state, speakerDefaultFmt)(this, index)
    }
}

/**
 * Card shown in the live Context section that lets the user toggle automatic
 * partial summaries and request one on demand. The manual button is disabled
 * while a partial is being generated and for 30s after the last one.
 */
@Composable
private fun LiveContextControls(
    state: RecordState,
    onToggleAutoPartial: (Boolean) -> Unit,
    onRequestManualPartial: () -> Unit
) {
    // Cost defaults to 4 when the map has no PARTIAL_SUMMARY entry. The interval becomes whole
    // minutes rounded down, with a minimum of 1: 150 s gives 2, 90 s gives 1, 30 s gives 1. A null
    // interval stays null and selects the label without an interval.
    val partialCost = state.featureCosts["PARTIAL_SUMMARY"] ?: 4
    val intervalMin = state.partialIntervalSeconds?.let { (it / 60).coerceAtLeast(1) }

    // Refreshes the clock every 500ms so the "ready in Ns" countdown recomputes;
    // restarted whenever a new partial is generated.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop ends only when the key changes or the card leaves composition.
    LaunchedEffect(state.lastPartialGeneratedAtMs) {
        while (true) {
            nowMs.value = System.currentTimeMillis()
            delay(500)
        }
    }
    // Remaining time is counted from 30 s after the last generation, rounded up to whole seconds.
    // Example: 12.4 s elapsed gives delta 17,600 ms, so 17 + 1 = 18. Once 30 s or more have
    // passed, the result is 0. With no previous partial it is also 0.
    val cooldownRemainingSec = state.lastPartialGeneratedAtMs
        ?.let { last ->
            val delta = 30_000L - (nowMs.value - last)
            if (delta <= 0) 0 else (delta / 1000).toInt() + 1
        }
        ?: 0
    // The button is enabled only when no partial is being generated and the cooldown has reached
    // zero.
    val buttonEnabled = !state.isGeneratingPartial && cooldownRemainingSec == 0

    // A rounded card on CardSurface wraps the controls.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dimens.corner_radius_medium),
        color = CardSurface
    ) {
        // The computed values are passed down, so the card content itself holds no clock state.
        LiveContextControlsCard(state, cooldownRemainingSec, partialCost, intervalMin, buttonEnabled, onRequestManualPartial, onToggleAutoPartial)
    }
}

/**
 * Content of the live-context controls: the manual partial button, followed by a clickable
 * row with the auto-partial checkbox, its label and the cost text.
 */
@Composable
private fun LiveContextControlsCard(
    state: RecordState,
    cooldownRemainingSec: Int,
    partialCost: Int,
    intervalMin: Long?,
    buttonEnabled: Boolean,
    onRequestManualPartial: () -> Unit,
    onToggleAutoPartial: (Boolean) -> Unit,
) {
    // Column with the button on top and the auto-partial row below.
    Column(modifier = Modifier.padding(Dimens.spacing_s_plus_extra)) {
        // The button sends the manual request only while enabled; its label shows the current
        // state.
        Button(
            onClick = onRequestManualPartial,
            modifier = Modifier.fillMaxWidth(),
            enabled = buttonEnabled,
        ) {
            LiveContextControlsButton(state, cooldownRemainingSec, partialCost)
        }

        // Gap between the button and the auto-partial row.
        Spacer(Modifier.height(Dimens.spacing_s))

        // Tapping anywhere on the row flips the auto-partial setting.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { onToggleAutoPartial(!state.partialSummariesEnabled) }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox reports its new value through the same callback that a tap on the row
            // uses.
            Checkbox(
                checked = state.partialSummariesEnabled,
                onCheckedChange = onToggleAutoPartial,
            )
            Spacer(Modifier.width(Dimens.spacing_xs))
            Column(modifier = Modifier.weight(1f)) {
                // The label with the interval is used only when an interval is known; the minutes
                // are passed as text.
                val autoLabel = if (intervalMin != null) {
                    stringResource(Res.string.live_context_auto_label, intervalMin.toString())
                } else {
                    stringResource(Res.string.live_context_auto_label_no_interval)
                }
                Text(
                    text = autoLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The cost line is shown under the label in a smaller, muted style.
                Text(
                    text = stringResource(Res.string.live_context_auto_cost, partialCost),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Replace `[SPEAKER_N]` tags with the override name or the default format. */
internal fun replaceSpeakerTags(
    input: String,
    overrides: Map<Int, String>,
    defaultFmt: String,
): String =
    Regex("\\[(SPEAKER|Speaker)[_:\\s]+(\\d+)\\]").replace(input) { match ->
        val id = match.groupValues[2].toInt()
        // Accepts tags such as [SPEAKER_2], [Speaker: 2] and [SPEAKER 2], but not lowercase
        // "speaker". A blank override falls back to the default format. Example: "[SPEAKER_3] hi"
        // with format "Speaker %d" and no override gives "Speaker 3 hi".
        overrides[id]?.takeIf { it.isNotBlank() } ?: defaultFmt.format(id)
    }

/** Bg + text for detection phrases — distinct from the primary-colored keywords. */
private val PhraseHighlightBg: Color = PrimaryAccent.copy(alpha = 0.08f)
/**
 * Phrase highlights use a faint background and a softer foreground, so they read as weaker than
 * keyword highlights.
 */
private val PhraseHighlightFg: Color = PrimaryAccent.copy(alpha = 0.6f)

/** Styles each character as keyword match, detection phrase (case-insensitive) or plain text. */
internal fun buildHighlightedText(
    text: String,
    keywordRegex: Regex?,
    detectionPhrases: Set<String> = emptySet(),
): AnnotatedString {
    // Fast path: with no regex and no phrases, the text is returned unstyled.
    if (keywordRegex == null && detectionPhrases.isEmpty()) {
        return buildAnnotatedString { append(text) }
    }

    // A local type, because only this function needs start, exclusive end and kind.
    data class Highlight(val start: Int, val end: Int, val isKeyword: Boolean)

    val highlights = mutableListOf<Highlight>()
    // Each phrase is searched in lowercased text, and the search resumes one character after each
    // hit, so overlapping hits count. Example: "aa" in "aaaa" is found at 0, 1 and 2.
    for (phrase in detectionPhrases) {
        var searchFrom = 0
        val phraseLower = phrase.lowercase()
        val textLower = text.lowercase()
        // An empty phrase would match at every position forever.
        if (phraseLower.isEmpty()) continue
        while (true) {
            val idx = textLower.indexOf(phraseLower, searchFrom)
            if (idx == -1) break
            highlights.add(Highlight(idx, idx + phrase.length, false))
            searchFrom = idx + 1
        }
    }
    // The regex already ignores case and runs on the original text. findAll returns
    // non-overlapping matches, though these may overlap phrase ranges.
    keywordRegex?.findAll(text)?.forEach { match ->
        highlights.add(Highlight(match.range.first, match.range.last + 1, true))
    }
    // Text with no hits at all is returned unstyled.
    if (highlights.isEmpty()) {
        return buildAnnotatedString { append(text) }
    }

    // Each character is tested against every range. Keyword styling wins over phrase styling.
    // Example: in "Cloud costs rose" with keyword "cloud" and phrase "cloud costs", characters 0–4
    // get the keyword style, 5–10 the phrase style and the rest plain. The cost grows with text
    // length times the number of ranges.
    val sorted = highlights.sortedWith(compareBy({ it.start }, { it.end }))
    return buildAnnotatedString {
        // Text is appended one character at a time, each with its own style.
        for (i in 0 until text.length) {
            val isKeyword = sorted.any { it.isKeyword && i >= it.start && i < it.end }
            val isPhrase = sorted.any { !it.isKeyword && i >= it.start && i < it.end }
            if (isKeyword) {
                withStyle(
                    SpanStyle(
                        color = PrimaryAccent,
                        background = PrimaryAccent.copy(alpha = 0.15f),
                    ),
                ) {
                    append(text[i])
                }
            } else if (isPhrase) {
                withStyle(SpanStyle(color = PhraseHighlightFg, background = PhraseHighlightBg)) {
                    append(text[i])
                }
            } else {
                append(text[i])
            }
        }
    }
}

/**
 * Formats each bound as MM:SS with milliseconds floored. Minutes do not roll over into hours.
 * Example: 65,400 and 125,000 give "01:05 – 02:05", and 3,725,000 gives "62:05".
 */
internal fun formatTimeRange(startMs: Long, endMs: Long): String {
    fun fmt(ms: Long): String {
        val totalSec = ms / 1000
        val minutes = totalSec / 60
        val seconds = totalSec % 60
        return "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    }
    return "${fmt(startMs)} – ${fmt(endMs)}"
}

/**
 * Holds the typed name in local state seeded once from initialName, so a later change to
 * initialName while the dialog is open is not reflected. Confirm passes the text exactly as typed,
 * with no trimming or blank check here. The field label receives the speaker id as its format
 * argument.
 */
@Composable
internal fun EditSpeakerNameDialog(
    initialName: String,
    speakerId: Int,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }) {
                Text(text = stringResource(Res.string.speaker_edit_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(Res.string.speaker_edit_cancel))
            }
        },
        title = @Composable {
            Text(
                text = stringResource(Res.string.speaker_edit_title),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(text = stringResource(Res.string.speaker_edit_label, speakerId)) },
                singleLine = true,
            )
        },
    )
}

/**
 * Design-time preview with a sample name and no-op callbacks.
 */
@Preview
@Composable
private fun EditSpeakerNameDialogPreview() {
    GarvozoTheme {
        Surface {
            EditSpeakerNameDialog(
                initialName = "Speaker 1",
                speakerId = 1,
                onDismiss = {},
                onConfirm = {},
            )
        }
    }
}

/**
 * A RowScope extension because it is called inside the Button's content row. While generating it
 * shows a small spinner with the updating label. Otherwise it shows a refresh icon with either the
 * seconds left, while the cooldown is positive, or the cost of a partial.
 */
@Composable
private fun RowScope.LiveContextControlsButton(
    state: RecordState,
    cooldownRemainingSec: Int,
    partialCost: Int,
) {
    if (state.isGeneratingPartial) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(Dimens.spacing_s))
        Text(text = stringResource(Res.string.live_context_updating))
    } else {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(Dimens.spacing_s))
        val label =
            if (cooldownRemainingSec > 0) {
                stringResource(Res.string.live_context_update_now_cooldown, cooldownRemainingSec)
            } else {
                stringResource(Res.string.live_context_update_now, partialCost)
            }
        Text(text = label)
    }
}
