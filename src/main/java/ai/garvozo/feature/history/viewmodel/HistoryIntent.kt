/*
 * Defines, as a sealed hierarchy, the actions sent to the history view model: singleton data
 * objects for the actions with no arguments and data classes carrying their arguments, so a when
 * over HistoryIntent can be exhaustive.
 */
package ai.garvozo.feature.history.viewmodel

import kotlinx.datetime.LocalDate

sealed class HistoryIntent {
  data object Refresh : HistoryIntent()
  data class OpenDetail(val id: String) : HistoryIntent()
  data object CloseDetail : HistoryIntent()
  data class RemoveItemClicked(val id: String) : HistoryIntent()
  /**
   * Carries no id; of the removal intents, only RemoveItemClicked holds one.
   */
  data object ConfirmRemoveItem : HistoryIntent()
  data object CancelRemoveItem : HistoryIntent()
  data class UpdateSpeakerName(val speakerId: Int, val newName: String) : HistoryIntent()
  data object RetryLoadDetail : HistoryIntent()
  data object ClearMessage : HistoryIntent()
  data class RetryProcessing(val id: String) : HistoryIntent()
  data class GenerateSummary(val summaryId: String) : HistoryIntent()
  data object ToggleCalendarPicker : HistoryIntent()
  /**
   * Either bound may be null, and the type does not require startDate to precede endDate.
   */
  data class ApplyDateFilter(val startDate: LocalDate?, val endDate: LocalDate?) : HistoryIntent()
  data object ClearDateFilter : HistoryIntent()
  data object StopPolling : HistoryIntent()
  data class SelectItem(val id: String) : HistoryIntent()
  /**
   * Carries the target workspace's name alongside its id.
   */
  data class MoveSession(val summaryId: String, val targetWorkspaceId: String, val targetWorkspaceName: String) : HistoryIntent()
  data object ClearLastMovedSession : HistoryIntent()
  data class SetSearchQuery(val query: String) : HistoryIntent()
  /**
   * A Set, so repeated buckets collapse and an empty set can be sent.
   */
  data class SetStatusFilter(val buckets: Set<StatusBucket>) : HistoryIntent()
  /**
   * A nullable single bucket rather than a set.
   */
  data class SetDurationFilter(val bucket: DurationBucket?) : HistoryIntent()
  data class SetLanguageFilter(val language: String?) : HistoryIntent()
  data class SetFeaturesFilter(val features: Set<FeatureRequirement>) : HistoryIntent()
  data class SetSentimentFilter(val sentiment: String?) : HistoryIntent()
  data class SetTranscriptionModeFilter(val mode: TranscriptionMode?) : HistoryIntent()
  data object ClearAllFilters : HistoryIntent()
}
