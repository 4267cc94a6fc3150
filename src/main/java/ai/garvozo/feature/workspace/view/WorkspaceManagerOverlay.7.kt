package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.common_cancel
import garvozo.composeapp.generated.resources.workspace_delete_cta
import garvozo.composeapp.generated.resources.workspace_delete_move_cta
import org.jetbrains.compose.resources.stringResource

// Accessors for the delete dialog's selected move-target state.
private fun readSelectedTarget(selectedTarget: MutableState<String?>): String? = selectedTarget.value

private fun writeSelectedTarget(selectedTarget: MutableState<String?>, value: String?) {
    selectedTarget.value = value
}

/**
 * Only the workspace id is stored, so the selection is matched by id.
 */
private fun selectWorkspace(ws: WorkspaceDto, selectedTarget: MutableState<String?>) {
    writeSelectedTarget(selectedTarget, ws.id)
}

/** A workspace entry in the move-sessions destination picker, with a check mark when selected. */
@Composable
private fun DeleteTargetRow(ws: WorkspaceDto, selected: Boolean) {
    Row(
        modifier = Modifier.padding(Dimens.spacing_s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WorkspaceDot(color = ws.color, name = ws.name)
        Spacer(Modifier.width(Dimens.spacing_s))
        // The weighted name fills the free width, which keeps the check mark at the row's trailing
        // edge.
        Text(text = ws.name, modifier = Modifier.weight(1f))
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun DeleteWorkspaceCancel(onCancel: () -> Unit) {
    TextButton(onClick = onCancel) { Text(stringResource(Res.string.common_cancel)) }
}

/**
 * The target is read when the button is clicked rather than when it is composed, so the latest
 * selection is the one sent. Enabling is left entirely to the caller through canConfirm.
 */
@Composable
private fun DeleteWorkspaceConfirm(
    onConfirm: (moveSessionsTo: String?) -> Unit,
    hasSessions: Boolean,
    selectedTarget: MutableState<String?>,
    canConfirm: Boolean,
) {
    // With no sessions the callback always gets null, even if a target was picked earlier, so a
    // leftover selection never triggers a move.
    TextButton(
        onClick = { onConfirm(if (hasSessions) readSelectedTarget(selectedTarget) else null) },
        enabled = canConfirm,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        // The label matches what onConfirm will do: move sessions or plain delete.
        Text(
            if (hasSessions) stringResource(Res.string.workspace_delete_move_cta)
            else stringResource(Res.string.workspace_delete_cta),
        )
    }
}
