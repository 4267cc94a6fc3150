package ai.garvozo.feature.history.viewmodel

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.SummaryDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector for moveSession that restores the previous list on error.
 */
internal class MoveSessionCollector(private val viewModel: HistoryViewModel, private val currentList: List<SummaryDto>) :
    FlowCollector<Resource<Unit>> {

    override suspend fun emit(res: Resource<Unit>) {
        // Only a failure changes state here; Success and Loading leave the optimistic move in
        // place.
        when (res) {
            is Resource.Error -> {
                // Restores the pre-move list through the date filter so the restored view matches
                // the active filter.
                viewModel._state.value = viewModel._state.value.copy(
                    summariesResource = Resource.Success(viewModel.applyDateFilterToList(currentList)),
                    errorMessage = res.message,
                    movingSessionId = null
                )
            }

            is Resource.Success -> Unit
            is Resource.Loading -> Unit
        }
    }
}
