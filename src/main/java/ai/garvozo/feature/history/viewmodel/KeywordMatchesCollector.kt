package ai.garvozo.feature.history.viewmodel

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import kotlinx.coroutines.flow.FlowCollector

internal class KeywordMatchesCollector(private val viewModel: HistoryViewModel) :
    FlowCollector<Resource<List<HistoryRepository.KeywordMatchDto>>> {

    override suspend fun emit(res: Resource<List<HistoryRepository.KeywordMatchDto>>) {
        // Loading and Error are stored as they come, so the UI sees every matches state.
        viewModel._state.value = viewModel._state.value.copy(
            matchesResource = res
        )
    }
}
