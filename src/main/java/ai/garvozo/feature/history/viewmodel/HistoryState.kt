/*
 * Holds the history feature's UI state as one immutable value: the session list, the selected
 * session's detail, keyword matches, timeline and transcript, each as a Resource, plus dialog
 * flags, a pending delete, a message and the filter fields. The derived properties read only this
 * instance's fields. Changing anything means making a new copy, which recomputes them on access.
 */
package ai.garvozo.feature.history.viewmodel

import ai.garvozo.TranscriptSegmentDto
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.history.data.SummaryDto

import androidx.compose.runtime.Immutable

import kotlinx.datetime.LocalDate

/**
 * Unlike the other Resource fields, which start as Loading, detail defaults to null.
 */
@Immutable
data class HistoryState(
    val list: Resource<List<SummaryDto>> = Resource.Loading,
    val selectedId: String? = null,
    val detail: Resource<SummaryDto>? = null,
    val matches: Resource<List<HistoryRepository.KeywordMatchDto>> = Resource.Loading,
    val timeline: Resource<List<PartialSummaryDto>> = Resource.Loading,
    val transcript: Resource<List<TranscriptSegmentDto>> = Resource.Loading,
    val showDetailWindow: Boolean = false,
    val pendingDeleteId: String? = null,
    val showDeleteConfirm: Boolean = false,
    val userMessage: UiMessage? = null,
    val isDeleting: Boolean = false,
    val isGeneratingSummary: Boolean = false,
    val showCalendarPicker: Boolean = false,
    val dateFilterStart: LocalDate? = null,
    val dateFilterEnd: LocalDate? = null,
    val activeWorkspaceId: String? = null,
    val lastMovedSession: MovedSession? = null,
    val searchQuery: String = "",
    val statusFilter: Set<StatusBucket> = emptySet(),
    val durationFilter: DurationBucket? = null,
    val languageFilter: String? = null,
    val featuresFilter: Set<FeatureRequirement> = emptySet(),
    val sentimentFilter: String? = null,
    val transcriptionModeFilter: TranscriptionMode? = null,
) {
    /**
     * Only dateFilterStart stands for the date range, so an end date set alone does not count, and
     * activeWorkspaceId is not a filter here.
     */
    val hasAnyFilter: Boolean
        get() =
            dateFilterStart != null ||
                searchQuery.isNotBlank() ||
                statusFilter.isNotEmpty() ||
                durationFilter != null ||
                languageFilter != null ||
                featuresFilter.isNotEmpty() ||
                sentimentFilter != null ||
                transcriptionModeFilter != null

    /**
     * Sorted, deduped, lowercased language list extracted from the cached session
     * list's `detectedLanguages`. Empty until the list has loaded.
     */
    val availableLanguages: List<String>
        get() {
            // Any list state other than Success yields an empty result; the getter reruns the
            // whole chain on every read.
            val data = (list as? Resource.Success)?.data ?: return emptyList()
            return data
                .flatMap(SummaryDto::detectedLanguages)
                .mapNotNull { it.trim().lowercase().takeIf { v -> v.isNotEmpty() } }
                .distinct()
                .sorted()
        }

    /** Sorted, deduped sentiment values present across the cached list. */
    val availableSentiments: List<String>
        get() {
            // Sentiments are trimmed but not lowercased, so "Positive" and "positive" stay
            // separate entries.
            val data = (list as? Resource.Success)?.data ?: return emptyList()
            return data
                .mapNotNull { it.sentiment?.trim()?.takeIf(String::isNotEmpty) }
                .distinct()
                .sorted()
        }
}
