package ai.garvozo.feature.workspace.viewmodel

import ai.garvozo.WorkspaceDto
import ai.garvozo.feature.data.UiMessage
import androidx.compose.runtime.Immutable

/**
 * Immutable state of the workspaces screen.
 *
 * @property list the user's workspaces.
 * @property activeId id of the currently active workspace, or null if none.
 * @property isLoading true while loading.
 * @property hasError true when an error occurred.
 * @property snackbarMessage transient message to show in a snackbar.
 * @property pendingDelete workspace awaiting delete confirmation, or null.
 */
@Immutable
data class WorkspacesState(
    val list: List<WorkspaceDto> = emptyList(),
    val activeId: String? = null,
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val snackbarMessage: UiMessage? = null,
    val pendingDelete: WorkspaceDto? = null,
)
