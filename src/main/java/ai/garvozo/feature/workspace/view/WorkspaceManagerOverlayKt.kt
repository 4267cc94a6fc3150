package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier

@Composable
private fun CreateRow(
    name: String,
    onNameChange: (String) -> Unit,
    color: String,
    onColorChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.spacing_s),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // Arguments are positional in the order createRowContent expects, not as declared here.
        // Name and color are both strings and the two callbacks share a type, so a swap would
        // still compile.
        createRowContent(
            onConfirm, 
            name, 
            onNameChange, 
            color, 
            onColorChange, 
            onCancel)
    }
}

@Composable
internal fun WorkspaceRow(
    workspace: WorkspaceDto,
    isActive: Boolean,
    onRename: (String) -> Unit,
    onUpdateColor: (String) -> Unit,
    onDelete: () -> Unit,
    canDelete: Boolean,
) {
    // Local edit state is keyed on the workspace id so it resets for a different workspace.
    val editing = remember(workspace.id) { mutableStateOf(false) }
    // The draft starts from the name when this id is first seen. Only the id is a key, so a rename
    // of the same workspace elsewhere does not refresh it.
    val draftName = remember(workspace.id) { mutableStateOf(workspace.name) }
    // Picker visibility also resets when the row shows another workspace.
    val colorPickerOpen = remember(workspace.id) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (isActive) MaterialTheme.colorScheme.surfaceContainerHigh
            else MaterialTheme.colorScheme.surfaceContainer,
    ) {
        workspaceRowContent(
            draftName, 
            onRename, 
            editing, 
            workspace, 
            canDelete, 
            onDelete, 
            colorPickerOpen, 
            onUpdateColor)
    }
}

@Composable
private fun DeleteWorkspaceButton(enabled: Boolean, onDelete: () -> Unit) {
    if (enabled) {
        IconButton(
            onClick = onDelete,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
            content = ComposableSingletonsWorkspaceManagerOverlayKt.deleteIconContent,
        )
    } else {
        // When deletion is not allowed, onDelete is never wired up. The tooltip above the control
        // is the only response.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
                TooltipAnchorPosition.Above,
            ),
            tooltip = ComposableSingletonsWorkspaceManagerOverlayKt.deleteDisabledTooltip,
            state = rememberTooltipState(),
            content = ComposableSingletonsWorkspaceManagerOverlayKt.deleteDisabledContent,
        )
    }
}
