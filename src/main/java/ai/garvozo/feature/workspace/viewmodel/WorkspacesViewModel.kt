package ai.garvozo.feature.workspace.viewmodel

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.workspace.data.WorkspaceRepository
import ai.garvozo.telemetry.TelemetryService

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the workspaces of the signed-in user and the active one. The list is loaded when the view
 * model is built, since the rail's selector never loads it. The active workspace is kept in
 * [settings], where History and Record read it.
 *
 * @param telemetry passed by the Koin module; no workspace call sends telemetry.
 */
class WorkspacesViewModel(
    private val repo: WorkspaceRepository,
    private val settings: AppSettingsRepository,
    @Suppress("UNUSED_PARAMETER") telemetry: TelemetryService,
) : ViewModel() {

    private val _state = MutableStateFlow(WorkspacesState())
    val state: StateFlow<WorkspacesState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            settings.activeWorkspaceId.collect { id -> _state.update { it.copy(activeId = id) } }
        }
        dispatch(WorkspacesIntent.Load)
    }

    internal fun dispatch(intent: WorkspacesIntent) {
        when (intent) {
            is WorkspacesIntent.Load -> launchCall(repo.list()) { list ->
                _state.update { it.copy(list = list, hasError = false) }
            }
            is WorkspacesIntent.Create -> launchCall(repo.create(intent.name, intent.color)) { created ->
                _state.update { it.copy(list = it.list + created) }
            }
            // Rename sends the current colour, since a null colour would clear it.
            is WorkspacesIntent.Rename -> {
                val color = _state.value.list.firstOrNull { it.id == intent.id }?.color
                update(intent.id, intent.name, color)
            }
            is WorkspacesIntent.UpdateColor -> update(intent.id, null, intent.color)
            is WorkspacesIntent.SetActive -> viewModelScope.launch { settings.setActiveWorkspaceId(intent.id) }
            is WorkspacesIntent.BeginDelete -> _state.update { s ->
                s.copy(pendingDelete = s.list.firstOrNull { it.id == intent.id })
            }
            is WorkspacesIntent.CancelDelete -> _state.update { it.copy(pendingDelete = null) }
            is WorkspacesIntent.ConfirmDelete -> {
                val target = _state.value.pendingDelete ?: return
                _state.update { it.copy(pendingDelete = null) }
                launchCall(repo.delete(target.id, intent.moveTo)) {
                    // The deleted workspace can't stay active: its sessions went to moveTo.
                    if (_state.value.activeId == target.id) settings.setActiveWorkspaceId(intent.moveTo)
                    // Reloaded, so the session counts of the target include the moved sessions.
                    dispatch(WorkspacesIntent.Load)
                }
            }
            is WorkspacesIntent.ClearSnackbar -> _state.update { it.copy(snackbarMessage = null) }
        }
    }

    private fun update(id: String, name: String?, color: String?) =
        launchCall(repo.update(id, name, color)) { updated ->
            _state.update { s -> s.copy(list = s.list.map { if (it.id == id) updated else it }) }
        }

    /** Collects one repository call: loading while it runs, its error as the snackbar message. */
    private fun <T> launchCall(call: Flow<Resource<T>>, onSuccess: suspend (T) -> Unit) {
        viewModelScope.launch {
            call.collect { result ->
                when (result) {
                    is Resource.Loading -> _state.update { it.copy(isLoading = true) }
                    is Resource.Success -> {
                        _state.update { it.copy(isLoading = false) }
                        onSuccess(result.data)
                    }
                    is Resource.Error -> _state.update {
                        it.copy(isLoading = false, hasError = true, snackbarMessage = result.message)
                    }
                }
            }
        }
    }
}
