package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.feature.workspace.viewmodel.WorkspacesIntent
import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Item renderer for the workspace list: draws a [WorkspaceRow] for the
 * workspace at the given index and forwards rename, color and delete
 * actions to the view model.
 */
class WorkspaceItemContent(
    private val items: List<Any?>,
    private val vm: WorkspacesViewModel,
    private val state: State<WorkspaceManagerState>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless items holds a WorkspaceDto at every rendered index.
        val workspace = items[index] as WorkspaceDto
        // Reading state.value here recomposes the row when the active id or list size changes; the
        // final flag is false with only one workspace.
        WorkspaceRow(
            workspace,
            state.value.activeId == workspace.id,
            { newVal ->
                vm.dispatch(WorkspacesIntent.Rename(workspace.id, newVal))
            },
            { newColor ->
                vm.dispatch(WorkspacesIntent.UpdateColor(workspace.id, newColor))
            },
            {
                vm.dispatch(WorkspacesIntent.BeginDelete(workspace.id))
            },
            state.value.list.size > 1,
        )
    }
}
