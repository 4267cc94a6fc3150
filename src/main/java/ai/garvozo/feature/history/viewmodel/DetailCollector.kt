package ai.garvozo.feature.history.viewmodel

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.SummaryDto
import kotlinx.coroutines.flow.FlowCollector

internal class DetailCollector(private val viewModel: HistoryViewModel) :
    FlowCollector<Resource<SummaryDto>> {

    override suspend fun emit(res: Resource<SummaryDto>) {
        // Every emission, including Loading and Error, replaces the detail outright.
        viewModel._state.value = viewModel._state.value.copy(
            detail = res
        )
    }
}
