package ai.garvozo.feature.history.viewmodel

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.SummaryDto
import kotlinx.coroutines.flow.FlowCollector

internal class SummariesCollector(private val viewModel: HistoryViewModel) :
    FlowCollector<Resource<List<SummaryDto>>> {

    override suspend fun emit(res: Resource<List<SummaryDto>>) {
        viewModel._state.value = viewModel._state.value.copy(
            summariesResource = res
        )
        // Checking isPolling keeps repeated emissions from starting a second polling loop.
        if (viewModel.hasTransientItems() && !viewModel.repo.isPolling) {
            viewModel.startSmartPolling()
        }
    }
}
