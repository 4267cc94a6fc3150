package ai.garvozo.feature.history.viewmodel

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.PartialSummaryDto
import kotlinx.coroutines.flow.FlowCollector

internal class TimelineCollector(private val viewModel: HistoryViewModel) :
    FlowCollector<Resource<List<PartialSummaryDto>>> {

    override suspend fun emit(res: Resource<List<PartialSummaryDto>>) {
        // Every emission, Loading and Error included, replaces the timeline outright.
        viewModel._state.value = viewModel._state.value.copy(
            timelineResource = res
        )
    }
}
