/*
 * Receives account snapshots and writes plan status and credit data into the view model's shared
 * state, ignoring null emissions.
 */
package ai.garvozo.feature.record.viewmodel

import ai.garvozo.auth.PlanType
import ai.garvozo.auth.UserAccountDto
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Applies plan restrictions and credit fields whenever the account changes.
// Premium-only features are switched off for non-premium plans.
internal class AccountPlanCollector(private val viewModel: RecordViewModel) : FlowCollector<UserAccountDto?> {
    override suspend fun emit(value: UserAccountDto?) {
        if (value != null) {
            // Only PRO and MAX count as premium, so any other PlanType forces Local transcription
            // and clears every toggle listed below.
            val isPremium = value.plan == PlanType.PRO || value.plan == PlanType.MAX
            // update retries its lambda on concurrent writes, and applyCreditFields runs last so
            // it works on the already-restricted copy.
            viewModel._state.update { s ->
                s.copy(
                    isPremium = isPremium,
                    isAccountLoaded = true,
                    realtimeEnabled = if (!isPremium) false else s.realtimeEnabled,
                    keywordSearchEnabled = if (!isPremium) false else s.keywordSearchEnabled,
                    summaryEnabled = if (!isPremium) false else s.summaryEnabled,
                    partialSummariesEnabled = if (!isPremium) false else s.partialSummariesEnabled,
                    transcriptionMode = if (!isPremium) TranscriptionMode.Local else s.transcriptionMode
                ).applyCreditFields(value)
            }
        }
    }
}
