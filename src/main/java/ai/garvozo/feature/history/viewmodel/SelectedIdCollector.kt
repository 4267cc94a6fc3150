package ai.garvozo.feature.history.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Collects selectedId flow. */
internal class SelectedIdCollector(
    private val viewModel: HistoryViewModel
) : FlowCollector<String?> {

    override suspend fun emit(id: String?) {
        // The selection is written first so that reapplyFilter runs against state that already
        // holds the new id.
        viewModel._state.value = viewModel._state.value.copy(selectedId = id)
        viewModel.reapplyFilter()
    }
}
