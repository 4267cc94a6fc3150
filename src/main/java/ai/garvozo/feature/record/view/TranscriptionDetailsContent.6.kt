package ai.garvozo.feature.record.view

import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.LocalExtendedTypography
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import kotlin.text.Regex
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.details_transcription_title
import garvozo.composeapp.generated.resources.live_context_empty_hint
import garvozo.composeapp.generated.resources.live_context_tab_title
import org.jetbrains.compose.resources.stringResource

@Composable
private fun TooltipAnchor() {
    val iconSize = Dimens.icon_size_s

    Icon(
        imageVector = Icons.Default.Info,
        contentDescription = null,
        modifier = Modifier.size(iconSize),
        tint = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f)
    )
}

/** Corpo da aba Detalhes: transcrição à esquerda e contexto ao vivo à direita. */
@Composable
internal fun TranscriptionDetailsContentBody(
    transcriptItems: List<TranscriptItem>,
    state: RecordState,
    keywordChips: List<LiveKeywordChip>,
    keywordOccurrenceIndices: Map<String, List<Int>>,
    keywordNavPositions: MutableState<Map<String, Int>>,
    highlightRegex: Regex?,
    detectionPhrases: Set<String>,
    editingSpeakerId: MutableState<String?>,
    editingSpeakerName: MutableState<String>,
    showEditSpeakerDialog: MutableState<Boolean>,
    onToggleAutoPartial: (Boolean) -> Unit,
    onRequestManualPartial: () -> Unit,
    speakerDefaultFmt: String,
    padding: PaddingValues,
) {
    // The two columns split the width left after padding and the spacer in a 2:1 ratio, for
    // example 900 dp left gives 600 dp and 300 dp.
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
                Text(
                    text = stringResource(Res.string.details_transcription_title),
                    style = LocalExtendedTypography.current.sectionTitle
                )
                // A persistent tooltip stays up until dismissed instead of hiding on its own
                // timeout.
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                    tooltip = {
                        PlainTooltip {
                            Text(text = stringResource(Res.string.details_transcription_title))
                        }
                    },
                    state = rememberTooltipState(
                        initialIsVisible = false,
                        isPersistent = true
                    ),
                ) {
                    TooltipAnchor()
                }
            }

            // One list state is shared by the chip row, the transcript list and the scroll button,
            // so chip taps and the button move the same list that isAtBottom observes.
            val listState = rememberLazyListState()
            val coroutineScope = rememberCoroutineScope()

            // derivedStateOf reads layoutInfo on every scroll frame but only notifies readers when
            // the Boolean flips, so the button's visibility does not recompose per frame.
            val isAtBottom by remember {
                derivedStateOf {
                    val layoutInfo = listState.layoutInfo
                    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                    val totalItems = layoutInfo.totalItemsCount
                    // An empty list counts as at the bottom, and with no visible item the index
                    // falls back to 0. With 10 items, a last visible index of 9 is at the bottom
                    // and 7 is not.
                    if (totalItems == 0) true else (lastVisibleItem?.index ?: 0) >= totalItems - 1
                }
            }

            // Keyed on the list value, so the effect restarts on every new transcript list and
            // cancels any scroll still running from the previous one.
            LaunchedEffect(transcriptItems) {
                scrollTranscriptToLatest(transcriptItems, listState, state)
            }

            // The chip row is left out entirely when there are no chips, so its bottom padding
            // does not leave a gap above the transcript.
            if (keywordChips.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = Dimens.spacing_s),
                    contentPadding = PaddingValues(horizontal = Dimens.spacing_xs),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                ) {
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

            // The Box lets the scroll button overlay the bottom of the list instead of taking
            // layout space below it.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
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
                AnimatedVisibility(
                    visible = !isAtBottom && !listState.isScrollInProgress && transcriptItems.isNotEmpty(),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = Dimens.spacing_m),
                    enter = fadeIn() + scaleIn(),
                    exit = fadeOut() + scaleOut()
                ) {
                    scrollToBottomButton(
                        coroutineScope = coroutineScope,
                        listState = listState,
                        transcriptItems = transcriptItems,
                        scope = this
                    )
                }
            }
        }

        // This fixed gap sits outside the weights, so it is taken off before the 2:1 split.
        Spacer(Modifier.width(Dimens.spacing_l))

        // ── Right column (1/3): contexto ao vivo ──
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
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
            Spacer(Modifier.height(Dimens.spacing_m))

            // With no summaries, the hint is centred in the height left under the controls.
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
                // This state lives only in the non-empty branch; when the summaries empty out it
                // is dropped, and a fresh one starts at the top when they return.
                val timelineListState = rememberLazyListState()
                // Keyed on the count, not the list, so the timeline only scrolls when summaries
                // are added or removed, not when one is edited in place.
                LaunchedEffect(state.partialSummaries.size) {
                    scrollTimelineToEnd(state, timelineListState)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = timelineListState,
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing_xs),
                ) {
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
