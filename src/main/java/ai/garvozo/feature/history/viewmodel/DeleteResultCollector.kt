package ai.garvozo.feature.history.viewmodel

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.history.data.SummaryDto
import kotlinx.coroutines.flow.FlowCollector
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.history_delete_success

/**
 * FlowCollector that removes a deleted session from the local list
 * and triggers a silent server refresh.
 */
internal class DeleteResultCollector(
    private val currentList: List<SummaryDto>,
    private val viewModel: HistoryViewModel,
    private val id: String
) : FlowCollector<Resource<Unit>> {

    override suspend fun emit(res: Resource<Unit>) {
        when (res) {
            is Resource.Success -> {
                // Filters the list captured when the delete began, so any list changes made since
                // then are overwritten here.
                val newList = currentList.filter { it.id != id }
                viewModel._state.value = viewModel._state.value.copy(
                    summariesResource = Resource.Success(newList),
                    isDeleting = false,
                    errorMessage = UiMessage.Resource(Res.string.history_delete_success)
                )
                // Refreshes from the server even after success, so the locally trimmed list is
                // later replaced by repository data.
                viewModel.repo.refresh()
            }

            is Resource.Error -> {
                viewModel._state.value = viewModel._state.value.copy(isDeleting = false, errorMessage = res.message)
                // Refreshes after a failure as well, just as on success.
                viewModel.repo.refresh()
            }

            is Resource.Loading -> {
                // Loading only raises the flag; the list and message stay untouched.
                viewModel._state.value = viewModel._state.value.copy(isDeleting = true)
            }
        }
    }
}
