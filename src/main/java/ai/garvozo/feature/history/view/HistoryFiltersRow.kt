/*
 * Renders the history screen's filter bar: a wrapping row of chips for date, status, duration and
 * a combined "more" group, plus a clear-all chip when any filter is set. Each chip reads its
 * current selection from HistoryState and reports changes only by sending HistoryIntent values
 * through onDispatch, so the state holder decides what is stored and the row re-renders from the
 * new state. The status, duration and more chips open a dropdown through ChipWithMenu whose rows
 * are CheckableItem entries, while the date chip calls onOpenCalendar instead. Multi-select groups
 * dispatch the whole new set; single-select groups dispatch the new value, or null to deselect.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.feature.history.viewmodel.DurationBucket
import ai.garvozo.feature.history.viewmodel.FeatureRequirement
import ai.garvozo.feature.history.viewmodel.HistoryIntent
import ai.garvozo.feature.history.viewmodel.HistoryState
import ai.garvozo.feature.history.viewmodel.StatusBucket
import ai.garvozo.feature.history.viewmodel.TranscriptionMode
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import ai.garvozo.ui.theme.SuccessDarkGreen
import ai.garvozo.util.languageDisplayName

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.history_duration_long
import garvozo.composeapp.generated.resources.history_duration_medium
import garvozo.composeapp.generated.resources.history_duration_short
import garvozo.composeapp.generated.resources.history_feature_req_documents
import garvozo.composeapp.generated.resources.history_feature_req_live_context
import garvozo.composeapp.generated.resources.history_feature_req_summary
import garvozo.composeapp.generated.resources.history_feature_req_transcript
import garvozo.composeapp.generated.resources.history_filter_by_date
import garvozo.composeapp.generated.resources.history_filter_clear_all
import garvozo.composeapp.generated.resources.history_filter_count
import garvozo.composeapp.generated.resources.history_filter_duration
import garvozo.composeapp.generated.resources.history_filter_features
import garvozo.composeapp.generated.resources.history_filter_language
import garvozo.composeapp.generated.resources.history_filter_more
import garvozo.composeapp.generated.resources.history_filter_no_options
import garvozo.composeapp.generated.resources.history_filter_sentiment
import garvozo.composeapp.generated.resources.history_filter_status
import garvozo.composeapp.generated.resources.history_filter_transcription_mode
import garvozo.composeapp.generated.resources.history_status_bucket_completed
import garvozo.composeapp.generated.resources.history_status_bucket_error
import garvozo.composeapp.generated.resources.history_status_bucket_processing
import garvozo.composeapp.generated.resources.history_transcription_mode_cloud
import garvozo.composeapp.generated.resources.history_transcription_mode_local
import garvozo.composeapp.generated.resources.sentiment_excited
import garvozo.composeapp.generated.resources.sentiment_negative
import garvozo.composeapp.generated.resources.sentiment_neutral
import garvozo.composeapp.generated.resources.sentiment_positive
import garvozo.composeapp.generated.resources.sentiment_tense

import org.jetbrains.compose.resources.stringResource

/**
 * Public entry point that keeps no filter state of its own, so the same HistoryState always yields
 * the same chips and every change must round-trip through onDispatch and come back as a new state.
 */
@Composable
public fun HistoryFiltersRow(
    state: HistoryState,
    onDispatch: (HistoryIntent) -> Unit,
    onOpenCalendar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // FlowRow moves chips onto further lines when the width runs out instead of clipping them, and
    // the same spacing is used between chips and between lines.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
    ) {
        // The date chip is the only one wired to onOpenCalendar; tapping its body never
        // dispatches, and only its clear-x does.
        DateFilterChip(state = state, onOpenCalendar = onOpenCalendar,
            onDispatch = onDispatch)
        StatusFilterChip(state = state, onDispatch = onDispatch)
        DurationFilterChip(state = state, onDispatch = onDispatch)
        MoreFiltersChip(state = state, onDispatch = onDispatch)
        // hasAnyFilter is read from the state, so whether clear-all appears is decided there, not
        // by rechecking the individual filters here.
        if (state.hasAnyFilter) {
            // Remembering keyed on onDispatch keeps the same lambda instance across recompositions
            // until the dispatcher itself changes, so ClearAllChip is not handed a fresh callback
            // each time.
            val onClear: () -> Unit = remember(onDispatch) {
                { onDispatch(HistoryIntent.ClearAllFilters) }
            }
            ClearAllChip(onClear = onClear)
        }
    }
}

/** Shared chip shell: icon + label + optional clear-x. */
@Composable
internal fun FilterChipShell(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    onClick: () -> Unit,
    onClear: (() -> Unit)? = null,
) {
    // Active and inactive chips differ only in these two colour pairs; the content colour tints
    // the icon, label and clear-x alike so they stay readable on either container.
    val container = if (isActive) MaterialTheme.colorScheme.primaryContainer
    else MaterialTheme.colorScheme.surfaceContainerHigh
    val contentColor = if (isActive) MaterialTheme.colorScheme.onPrimaryContainer
    else MaterialTheme.colorScheme.onSurfaceVariant
    // RoundedCornerShape(50) rounds each corner by half the chip height, which gives a pill shape
    // whatever the label width.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = container,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = Dimens.spacing_s_plus, vertical = Dimens.spacing_xs_plus),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(Dimens.icon_size_medium),
                tint = contentColor)
            // A single line without wrapping, so a long label such as a date range is cut with an
            // ellipsis rather than making the chip taller.
            Text(label, style = MaterialTheme.typography.labelSmall, color = contentColor,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            // The clear-x needs both conditions: an inactive chip never shows it, and an active
            // chip shows it only when the caller passed onClear.
            if (isActive && onClear != null) {
                val onClearClick: () -> Unit = remember(onClear) { { onClear() } }
                // This icon carries its own clickable inside the chip's clickable surface, so a
                // tap on the x runs onClear instead of the chip's onClick.
                Icon(Icons.Default.Close, contentDescription = null,
                    modifier = Modifier.size(Dimens.icon_size_small).clickable(onClick = onClearClick),
                    tint = contentColor)
            }
        }
    }
}

// region Date

@Composable
private fun DateFilterChip(
    state: HistoryState,
    onOpenCalendar: () -> Unit,
    onDispatch: (HistoryIntent) -> Unit,
) {
    // Only the start date decides whether the date filter is active; an end date without a start
    // leaves the chip inactive.
    val active = state.dateFilterStart != null
    val label = when {
        !active -> stringResource(Res.string.history_filter_by_date)
        // A range is shown only when an end exists and differs from the start; equal start and end
        // fall through to the single-date label. Both values are printed in their string form.
        state.dateFilterEnd != null && state.dateFilterEnd != state.dateFilterStart ->
            "${state.dateFilterStart} — ${state.dateFilterEnd}"
        else -> "${state.dateFilterStart}"
    }
    // Clearing goes through ClearDateFilter rather than reopening the calendar; an inactive chip
    // gets null here and so shows no x.
    val onClear: (() -> Unit)? = if (active) remember(onDispatch) { { onDispatch(HistoryIntent.ClearDateFilter) } } else null
    FilterChipShell(Icons.Default.CalendarMonth, label, active, onOpenCalendar, onClear)
}

// endregion

// region Status

@Composable
private fun StatusFilterChip(
    state: HistoryState,
    onDispatch: (HistoryIntent) -> Unit,
) {
    // statusFilter is a set, and an empty set means no status restriction.
    val selected = state.statusFilter
    val active = selected.isNotEmpty()
    val base = stringResource(Res.string.history_filter_status)
    // When active, the count format string receives the base label and the number of chosen
    // buckets; for example, two ticked buckets pass 2.
    val label = if (!active) base
    else stringResource(Res.string.history_filter_count).format(base, selected.size)
    ChipWithMenu(
        icon = Icons.Default.FilterAlt,
        label = label,
        isActive = active,
        onClearFilter = { onDispatch(HistoryIntent.SetStatusFilter(emptySet())) },
    ) {
        // Rows follow the declaration order of the StatusBucket entries, and every bucket is
        // listed whether or not any record has it.
        StatusBucket.entries.forEach { bucket ->
            val item = bucket
            val tint = item.tintColor()
            val bucketLabel = item.displayName()
            val isChecked = selected.contains(item)
            // The lambda captures selected, so it is keyed on it; without that key the remembered
            // lambda would keep an old set, and a toggle could undo an earlier pick.
            val onToggle: () -> Unit = remember(selected, item, onDispatch) {
                {
                    // Toggles by set difference or union and then dispatches the whole new set.
                    // For example, from {ERROR}, tapping COMPLETED sends {ERROR, COMPLETED}, and
                    // tapping ERROR after that sends {COMPLETED}.
                    val next = if (selected.contains(item)) selected - item else selected + item
                    onDispatch(HistoryIntent.SetStatusFilter(next))
                }
            }
            // Status rows put a coloured bucket icon in the leading slot, so CheckableItem places
            // the tick in the trailing slot.
            CheckableItem(
                label = bucketLabel,
                checked = isChecked,
                onToggle = onToggle,
                leadingIcon = { Icon(item.icon(), contentDescription = null,
                    modifier = Modifier.size(Dimens.icon_size_medium), tint = tint) },
            )
        }
    }
}

// endregion

// region Duration

@Composable
private fun DurationFilterChip(
    state: HistoryState,
    onDispatch: (HistoryIntent) -> Unit,
) {
    // Duration is single-choice: null means no filter, and otherwise exactly one bucket is chosen.
    val selected = state.durationFilter
    val active = selected != null
    val base = stringResource(Res.string.history_filter_duration)
    // While active, the chip shows the chosen bucket's name in place of the generic label, so no
    // count is needed.
    val label = selected?.displayName() ?: base
    ChipWithMenu(
        icon = Icons.Default.Schedule,
        label = label,
        isActive = active,
        onClearFilter = { onDispatch(HistoryIntent.SetDurationFilter(null)) },
    ) {
        DurationBucket.entries.forEach { bucket ->
            val item = bucket
            val bucketLabel = item.displayName()
            val isChecked = selected == item
            val onToggle: () -> Unit = remember(selected, item, onDispatch) {
                {
                    // Tapping the chosen bucket deselects it by sending null, and tapping another
                    // bucket replaces the choice; for example, with SHORT chosen, tapping LONG
                    // sends LONG.
                    val next = if (selected == item) null else item
                    onDispatch(HistoryIntent.SetDurationFilter(next))
                }
            }
            // No leading icon is given here, so the tick sits in the leading slot and unticked
            // rows get a blank spacer that keeps the labels aligned.
            CheckableItem(
                label = bucketLabel,
                checked = isChecked,
                onToggle = onToggle,
                radio = true,
            )
        }
    }
}

// endregion

// region More (Language / Transcription Mode / Features / Sentiment — all in one dropdown)

@Composable
private fun MoreFiltersChip(
    state: HistoryState,
    onDispatch: (HistoryIntent) -> Unit,
) {
    // Each of the four groups adds at most one: language, sentiment and mode count when non-null,
    // and features count when the set is non-empty. For example, a language plus three features
    // gives 1 + 1 = 2, not 4.
    val activeCount = listOfNotNull(
        state.languageFilter,
    ).size +
        (if (state.featuresFilter.isNotEmpty()) 1 else 0) +
        listOfNotNull(state.sentimentFilter).size +
        (if (state.transcriptionModeFilter != null) 1 else 0)
    val active = activeCount > 0
    val base = stringResource(Res.string.history_filter_more)
    val label = if (!active) base
    else stringResource(Res.string.history_filter_count).format(base, activeCount)
    // Clearing this chip sends four separate intents, one per group and in this order, so the
    // state holder receives them as independent updates.
    ChipWithMenu(
        icon = Icons.Default.MoreHoriz,
        label = label,
        isActive = active,
        onClearFilter = {
            onDispatch(HistoryIntent.SetLanguageFilter(null))
            onDispatch(HistoryIntent.SetFeaturesFilter(emptySet()))
            onDispatch(HistoryIntent.SetSentimentFilter(null))
            onDispatch(HistoryIntent.SetTranscriptionModeFilter(null))
        },
    ) {
        // All four groups share one menu, and each is introduced by an uppercased header and
        // separated from the next by a divider.
        SectionHeader(title = stringResource(Res.string.history_filter_language))
        LanguageItems(state = state, onDispatch = onDispatch)
        HorizontalDivider()
        SectionHeader(title = stringResource(Res.string.history_filter_transcription_mode))
        TranscriptionModeItems(state = state, onDispatch = onDispatch)
        HorizontalDivider()
        SectionHeader(title = stringResource(Res.string.history_filter_features))
        FeaturesItems(state = state, onDispatch = onDispatch)
        HorizontalDivider()
        SectionHeader(title = stringResource(Res.string.history_filter_sentiment))
        SentimentItems(state = state, onDispatch = onDispatch)
    }
}

/**
 * Lists only the language codes the state reports as available; when there are none, a single
 * disabled row says there are no options.
 */
@Composable
private fun LanguageItems(
    state: HistoryState,
    onDispatch: (HistoryIntent) -> Unit,
) {
    val available = state.availableLanguages
    val selected = state.languageFilter
    if (available.isEmpty()) {
        DisabledItem(stringResource(Res.string.history_filter_no_options))
    } else {
        // A languageFilter that is not in the available list still keeps the chip active, but no
        // row shows it ticked.
        available.forEach { code ->
            val checked = selected == code
            val onToggle: () -> Unit = remember(selected, code, onDispatch) {
                {
                    // Uses the same single-choice toggle as duration, so tapping the chosen code
                    // sends null.
                    val next = if (selected == code) null else code
                    onDispatch(HistoryIntent.SetLanguageFilter(next))
                }
            }
            // languageDisplayName turns the code into the visible label, while the raw code is
            // what gets dispatched.
            CheckableItem(label = languageDisplayName(code), checked = checked, onToggle = onToggle, radio = true,
                leadingIcon = {
                    Icon(Icons.Default.Language, contentDescription = null,
                        modifier = Modifier.size(Dimens.icon_size_medium),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                })
        }
    }
}

/**
 * Unlike language and sentiment, modes come from the enum, so every mode row always appears and
 * there is no empty case.
 */
@Composable
private fun TranscriptionModeItems(
    state: HistoryState,
    onDispatch: (HistoryIntent) -> Unit,
) {
    val selected = state.transcriptionModeFilter
    TranscriptionMode.entries.forEach { m ->
        val mode = m
        CheckableItem(
            label = mode.displayName(),
            checked = selected == mode,
            onToggle = remember(selected, mode, onDispatch) {
                {
                    // Tapping the chosen mode clears it. The remember keys match those of the
                    // other groups, so the captured selection stays current.
                    val next = if (selected == mode) null else mode
                    onDispatch(HistoryIntent.SetTranscriptionModeFilter(next))
                }
            },
            radio = true,
            leadingIcon = {
                Icon(mode.icon(), contentDescription = null,
                    modifier = Modifier.size(Dimens.icon_size_medium),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            },
        )
    }
}

/**
 * Multi-select like status: any combination of requirements can be ticked, and the full set is
 * dispatched on each toggle.
 */
@Composable
private fun FeaturesItems(
    state: HistoryState,
    onDispatch: (HistoryIntent) -> Unit,
) {
    val selected = state.featuresFilter
    FeatureRequirement.entries.forEach { f ->
        val requirement = f
        val checked = selected.contains(requirement)
        val onToggle: () -> Unit = remember(selected, requirement, onDispatch) {
            {
                // For example, from {HAS_SUMMARY}, tapping HAS_DOCUMENTS sends {HAS_SUMMARY,
                // HAS_DOCUMENTS}; an empty result means there is no feature requirement.
                val next = if (selected.contains(requirement)) selected - requirement
                else selected + requirement
                onDispatch(HistoryIntent.SetFeaturesFilter(next))
            }
        }
        // Every feature row gets the same leading icon, so the tick always appears in the trailing
        // slot.
        CheckableItem(label = requirement.displayName(), checked = checked, onToggle = onToggle,
            leadingIcon = {
                Icon(Icons.Default.AutoAwesome, contentDescription = null,
                    modifier = Modifier.size(Dimens.icon_size_medium),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            })
    }
}

/**
 * Sentiments are plain strings from the state rather than an enum; the raw value is dispatched and
 * only the label is localized.
 */
@Composable
private fun SentimentItems(
    state: HistoryState,
    onDispatch: (HistoryIntent) -> Unit,
) {
    val available = state.availableSentiments
    val selected = state.sentimentFilter
    if (available.isEmpty()) {
        DisabledItem(stringResource(Res.string.history_filter_no_options))
    } else {
        available.forEach { code ->
            val checked = selected == code
            val onToggle: () -> Unit = remember(selected, code, onDispatch) {
                {
                    val next = if (selected == code) null else code
                    onDispatch(HistoryIntent.SetSentimentFilter(next))
                }
            }
            // No leading icon is given, so the tick uses the leading slot, and the emoji prefix
            // comes from sentimentDisplayLabel.
            CheckableItem(label = sentimentDisplayLabel(code), checked = checked,
                onToggle = onToggle, radio = true)
        }
    }
}

// endregion

@Composable
internal fun SectionHeader(title: String) {
    // Kotlin's uppercase() uses invariant-locale rules, so the header casing does not follow the
    // device locale.
    Text(
        text = title.uppercase(),
        modifier = Modifier.padding(start = Dimens.spacing_l, top = Dimens.spacing_s,
            end = Dimens.spacing_l, bottom = Dimens.spacing_xs),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Looks like an inactive FilterChipShell but with a smaller icon and tighter spacing; it has no
 * active state and always calls onClear when tapped.
 */
@Composable
private fun ClearAllChip(onClear: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClear),
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Dimens.spacing_s_plus, vertical = Dimens.spacing_xs_plus),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Close, contentDescription = null,
                modifier = Modifier.size(Dimens.icon_size_xs), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(stringResource(Res.string.history_filter_clear_all), style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Chip with icon + label; tapping opens a [DropdownMenu]. [menuContent] is
 * invoked inside the `DropdownMenu`'s [ColumnScope], so it can use
 * `CheckableItem` / `DisabledItem` as `@Composable` function calls.
 */
@Composable
private fun ChipWithMenu(
    icon: ImageVector,
    label: String,
    isActive: Boolean,
    onClearFilter: () -> Unit,
    menuContent: @Composable () -> Unit,
) {
    // expanded is local UI state remembered per chip, so each chip's menu opens independently, and
    // it is not part of HistoryState.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Tapping the chip only opens the menu, while the clear-x on an active chip calls
        // onClearFilter directly without opening it.
        FilterChipShell(
            icon = icon,
            label = label,
            isActive = isActive,
            onClick = { expanded = true },
            onClear = if (isActive) remember(onClearFilter) { { onClearFilter() } } else null,
        )
        // Only a dismiss request closes the menu; picking a row does not set expanded to false, so
        // several rows can be toggled in one opening.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            menuContent()
        }
    }
}

/**
 * Renders one menu row whose tick placement depends on whether a leading icon is given; a click
 * anywhere on the row runs onToggle.
 */
@Composable
private fun CheckableItem(
    label: String,
    checked: Boolean,
    onToggle: () -> Unit,
    radio: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val checkIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(Dimens.icon_size_medium))
    }
    // The blank spacer has the same size as the tick, so unticked rows keep their labels aligned
    // with ticked ones.
    val blankIcon: @Composable () -> Unit = { Spacer(Modifier.size(Dimens.icon_size_medium)) }
    // Without a custom leading icon the check mark takes the leading slot; otherwise it moves to the trailing slot.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onToggle,
        leadingIcon = leadingIcon ?: if (checked) checkIcon else blankIcon,
        trailingIcon = if (leadingIcon != null && checked) checkIcon else null,
    )
}

/**
 * A disabled row with a no-op click, so the message shows in the menu without being selectable.
 */
@Composable
private fun DisabledItem(label: String) {
    DropdownMenuItem(
        text = { Text(label, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant) },
        onClick = {},
        enabled = false,
    )
}

// region Label helpers

@Composable
private fun StatusBucket.displayName(): String = when (this) {
    // These when expressions are exhaustive over their enums, so adding an entry to StatusBucket
    // stops compilation until every helper here covers it.
    StatusBucket.COMPLETED -> stringResource(Res.string.history_status_bucket_completed)
    StatusBucket.ERROR -> stringResource(Res.string.history_status_bucket_error)
    StatusBucket.PROCESSING -> stringResource(Res.string.history_status_bucket_processing)
}

@Composable
private fun StatusBucket.tintColor(): Color = when (this) {
    // Completed uses a fixed theme colour rather than one from the colour scheme, so unlike error
    // and primary it does not change with the scheme.
    StatusBucket.COMPLETED -> SuccessDarkGreen
    StatusBucket.ERROR -> MaterialTheme.colorScheme.error
    StatusBucket.PROCESSING -> MaterialTheme.colorScheme.primary
}

/**
 * Not composable, because it only picks fixed icon vectors and reads no resources or theme values.
 */
private fun StatusBucket.icon(): ImageVector = when (this) {
    StatusBucket.COMPLETED -> Icons.Default.CheckCircle
    StatusBucket.ERROR -> Icons.Default.Error
    StatusBucket.PROCESSING -> Icons.Default.Sync
}

@Composable
private fun DurationBucket.displayName(): String = when (this) {
    DurationBucket.SHORT -> stringResource(Res.string.history_duration_short)
    DurationBucket.MEDIUM -> stringResource(Res.string.history_duration_medium)
    DurationBucket.LONG -> stringResource(Res.string.history_duration_long)
}

@Composable
private fun FeatureRequirement.displayName(): String = when (this) {
    FeatureRequirement.HAS_SUMMARY -> stringResource(Res.string.history_feature_req_summary)
    FeatureRequirement.HAS_TRANSCRIPT -> stringResource(Res.string.history_feature_req_transcript)
    FeatureRequirement.HAS_DOCUMENTS -> stringResource(Res.string.history_feature_req_documents)
    FeatureRequirement.HAS_LIVE_CONTEXT -> stringResource(Res.string.history_feature_req_live_context)
}

@Composable
private fun TranscriptionMode.displayName(): String = when (this) {
    TranscriptionMode.CLOUD -> stringResource(Res.string.history_transcription_mode_cloud)
    TranscriptionMode.LOCAL -> stringResource(Res.string.history_transcription_mode_local)
}

/**
 * Like the status icon helper, this is a plain function because it reads neither string resources
 * nor the theme.
 */
private fun TranscriptionMode.icon(): ImageVector = when (this) {
    TranscriptionMode.CLOUD -> Icons.Default.Cloud
    TranscriptionMode.LOCAL -> Icons.Default.Computer
}

/**
 * Maps the known sentiment strings, matched exactly and case-sensitively, to an emoji plus a
 * localized word; any other string is returned unchanged, so "Calm" stays "Calm".
 */
@Composable
internal fun sentimentDisplayLabel(raw: String): String = when (raw) {
    "Neutral" -> "😐 ${stringResource(Res.string.sentiment_neutral)}"
    "Tense" -> "😬 ${stringResource(Res.string.sentiment_tense)}"
    "Excited" -> "🤩 ${stringResource(Res.string.sentiment_excited)}"
    "Positive" -> "😄 ${stringResource(Res.string.sentiment_positive)}"
    "Negative" -> "😠 ${stringResource(Res.string.sentiment_negative)}"
    else -> raw
}

// endregion

// region Previews

@Preview
@Composable
private fun FilterChipShellInactivePreview() {
    // Previews wrap the composables in GarvozoTheme so that the colour scheme and typography they
    // read are present.
    GarvozoTheme {
        FilterChipShell(
            icon = Icons.Default.FilterAlt,
            label = "Status",
            isActive = false,
            onClick = {},
        )
    }
}

@Preview
@Composable
private fun FilterChipShellActivePreview() {
    GarvozoTheme {
        // The active preview passes onClear so the x is drawn; its label is a fixed sample string,
        // not one produced by the count format.
        FilterChipShell(
            icon = Icons.Default.FilterAlt,
            label = "Status (2)",
            isActive = true,
            onClick = {},
            onClear = {},
        )
    }
}

@Preview
@Composable
private fun SectionHeaderPreview() {
    GarvozoTheme {
        SectionHeader(title = "Language")
    }
}

// endregion
