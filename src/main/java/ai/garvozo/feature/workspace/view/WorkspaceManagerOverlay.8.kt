package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.common_cancel
import garvozo.composeapp.generated.resources.common_delete
import garvozo.composeapp.generated.resources.workspace_delete_empty
import garvozo.composeapp.generated.resources.workspace_delete_title
import garvozo.composeapp.generated.resources.workspace_delete_with_sessions
import org.jetbrains.compose.resources.stringResource

/**
 * Asks the user to confirm deleting target. onConfirm receives the selected workspace id even when
 * target has no sessions and no picker is shown. In that case the id is the first other
 * workspace's id or empty.
 */
@Composable
private fun DeleteWorkspaceDialog(
    target: WorkspaceDto,
    otherWorkspaces: List<WorkspaceDto>,
    onConfirm: (targetWorkspaceId: String) -> Unit,
    onCancel: () -> Unit,
) {
    // Defaults to the first other workspace, or an empty id when there is none. An empty id keeps
    // the delete button disabled while sessions exist. The remember has no key, so the choice
    // survives recomposition but is not reset if the list changes.
    var selectedTarget by remember { mutableStateOf(otherWorkspaces.firstOrNull()?.id.orEmpty()) }
    // A session count of zero or less counts as empty. This drives three things: the message,
    // whether the picker shows, and whether delete needs a selection.
    val hasSessions = target.sessionCount > 0

    AlertDialog(
        onDismissRequest = onCancel,
        modifier = Modifier.widthIn(max = Dimens.dialog_width),
        title = { Text(stringResource(Res.string.workspace_delete_title)) },
        text = {
            Column {
                Text(
                    if (hasSessions) {
                        // The resource holds a printf-style placeholder for the session count.
                        stringResource(Res.string.workspace_delete_with_sessions).format(target.sessionCount)
                    } else {
                        stringResource(Res.string.workspace_delete_empty)
                    },
                )
                // The picker appears only when sessions exist. With an empty otherWorkspaces it
                // renders no rows, and delete stays disabled.
                if (hasSessions) {
                    Spacer(modifier = Modifier.height(Dimens.spacing_m))
                    // One selectable row per remaining workspace; the chosen one is highlighted.
                    otherWorkspaces.forEach { ws ->
                        val selected = selectedTarget == ws.id
                        // The whole row is the tap target, and the background marks the current
                        // choice.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedTarget = ws.id },
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) MaterialTheme.colorScheme.surfaceContainerHigh else Color.Transparent,
                        ) {
                            Row(
                                modifier = Modifier.padding(
                                    horizontal = Dimens.spacing_m,
                                    vertical = Dimens.spacing_s,
                                ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A colored dot the same size as the medium spacing, filled from
                                // the workspace's stored color.
                                Box(
                                    modifier = Modifier
                                        .size(Dimens.spacing_m)
                                        .clip(CircleShape)
                                        .background(parseWorkspaceColor(ws.color)),
                                )
                                Spacer(modifier = Modifier.width(Dimens.spacing_s))
                                Text(
                                    text = ws.name,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(selectedTarget) },
                enabled = !hasSessions || selectedTarget.isNotEmpty(),
            ) { Text(stringResource(Res.string.common_delete)) }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text(stringResource(Res.string.common_cancel)) }
        },
    )
}
