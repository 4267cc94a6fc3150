package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.workspace_session_count

/** One workspace row: color dot, inline name editing, session count, rename/delete actions. */
@Composable
private fun WorkspaceRow(
    workspace: WorkspaceDto,
    canDelete: Boolean,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    onUpdateColor: (String) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    var draftName by remember { mutableStateOf(workspace.name) }
    var colorPickerOpen by remember { mutableStateOf(false) }
    // While not editing, the draft is reset to the current name on every recomposition, so a
    // rename made elsewhere shows up when editing next starts. While editing, it is left alone so
    // typed text survives.
    if (!editing) draftName = workspace.name

    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(Dimens.spacing_l),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box {
                // The clickable overlay below uses the same 28.dp size, so the tap target matches
                // the dot exactly.
                WorkspaceDot(color = workspace.color, workspaceName = workspace.name, boxSize = 28.dp)
                // Clicking the dot opens the color picker.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .clickable { colorPickerOpen = true },
                )
                // Declared inside the dot's Box so the menu anchors to the dot rather than to the
                // whole row.
                DropdownMenu(
                    expanded = colorPickerOpen,
                    onDismissRequest = { colorPickerOpen = false },
                ) {
                    // Each item shows the raw hex string and passes it through unchanged, then
                    // closes the menu.
                    WORKSPACE_COLOR_PALETTE.forEach { hex ->
                        DropdownMenuItem(
                            text = { Text(hex) },
                            onClick = {
                                onUpdateColor(hex)
                                colorPickerOpen = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.width(Dimens.spacing_m))
            if (editing) {
                // The draft is sent to onRename as typed, with no trimming, empty check or
                // unchanged-name check here.
                OutlinedTextField(
                    value = draftName,
                    onValueChange = { draftName = it },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        onRename(draftName)
                        editing = false
                    }),
                    singleLine = true,
                )
                Spacer(Modifier.width(Dimens.spacing_s))
                // This does the same as the keyboard Done action, so both commit paths stay in
                // step.
                IconButton(onClick = {
                    onRename(draftName)
                    editing = false
                }) {
                    Icon(Icons.Default.Check, contentDescription = null)
                }
                // Cancel puts the stored name back and never calls onRename.
                IconButton(onClick = {
                    draftName = workspace.name
                    editing = false
                }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            } else {
                // weight(1f) takes the free width, so long names ellipsize instead of pushing the
                // action buttons off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = workspace.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The resource string must contain a format placeholder for the session count,
                    // or the number is not shown.
                    Text(
                        text = stringResource(Res.string.workspace_session_count)
                            .format(workspace.sessionCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(onClick = { editing = true }) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                }
                DeleteWorkspaceButton(canDelete, onDelete)
            }
        }
    }
}
