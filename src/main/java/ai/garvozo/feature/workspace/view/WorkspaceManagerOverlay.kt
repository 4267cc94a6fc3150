/*
 * Renders a full-screen workspace manager that slides in over the current screen and lets the user
 * list, create, rename, recolor and delete workspaces. All shared data comes from the
 * WorkspacesViewModel state flow, and every change goes back as a WorkspacesIntent, while draft
 * text, the open form and the open picker live in local Compose state. Deletion takes two steps: a
 * row dispatches BeginDelete, the dialog appears whenever the state carries a pendingDelete, and
 * it answers with ConfirmDelete or CancelDelete. Snackbar messages from the state are shown and
 * then cleared from the outer overlay, which stays composed even while hidden.
 */
package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.feature.workspace.viewmodel.WorkspacesIntent
import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import ai.garvozo.ui.asString
import ai.garvozo.ui.components.BlockingLoadingEffect
import ai.garvozo.ui.theme.Dimens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_cancel
import garvozo.composeapp.generated.resources.cd_workspace_close_manager
import garvozo.composeapp.generated.resources.workspace_cannot_delete_last
import garvozo.composeapp.generated.resources.workspace_color_label
import garvozo.composeapp.generated.resources.workspace_create_cta
import garvozo.composeapp.generated.resources.workspace_delete_cta
import garvozo.composeapp.generated.resources.workspace_delete_empty
import garvozo.composeapp.generated.resources.workspace_delete_move_cta
import garvozo.composeapp.generated.resources.workspace_delete_title
import garvozo.composeapp.generated.resources.workspace_delete_with_sessions
import garvozo.composeapp.generated.resources.workspace_manager_subtitle
import garvozo.composeapp.generated.resources.workspace_manager_title
import garvozo.composeapp.generated.resources.workspace_name_hint
import garvozo.composeapp.generated.resources.workspace_session_count
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * Entry point for the manager. It always composes a full-size Box, so the load effect and the
 * snackbar host keep working while the panel is hidden. Only the sliding panel depends on
 * isVisible.
 */
@Composable
fun WorkspaceManagerOverlay(
    isVisible: Boolean,
    onClose: () -> Unit,
    vm: WorkspacesViewModel = koinInject(),
    // Opens with the create form showing, as the selector's "New workspace" asks.
    startCreating: Boolean = false,
) {
    // Keyed on isVisible, so every opening reloads the list, while closing dispatches nothing.
    LaunchedEffect(isVisible) {
        if (isVisible) vm.dispatch(WorkspacesIntent.Load)
    }
    // The workspace messages show here whether the manager is open or not, since the list also
    // loads (and may fail) before it is first opened.
    val snackbarHostState = remember { SnackbarHostState() }
    // The message is resolved to display text on every recomposition. It is null when the state
    // holds no snackbarMessage, and in that case the effect below does nothing.
    val message = vm.state.collectAsStateWithLifecycle().value.snackbarMessage?.asString()
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // ClearSnackbar dispatched. If a different message arrives first, the key changes and the
    // running effect is cancelled before its clear is sent. The new message then takes over.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            // Clearing sets the key back to null. Because of that, a later message with the same
            // text still counts as a key change and is shown again instead of being skipped.
            vm.dispatch(WorkspacesIntent.ClearSnackbar)
        }
    }
    // Children of the Box are stacked in order, so the snackbar host declared after the panel
    // draws above it.
    Box(modifier = Modifier.fillMaxSize()) {
        // The lambda receives the full width, so the panel starts and ends one full width to the
        // right. For example, at 400 px wide it slides in from x = 400 to 0, and slides back out
        // the same way.
        AnimatedVisibility(
            visible = isVisible,
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it },
        ) {
            // The opaque background colour covers whatever screen lies beneath the overlay while
            // it is shown.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // AnimatedVisibility drops this content once the exit animation finishes. Each
                // opening therefore composes it fresh and reads startCreating again.
                WorkspaceManagerContent(onClose = onClose, vm = vm, startCreating = startCreating)
            }
        }
        // The host is placed outside AnimatedVisibility, so messages stay visible while the panel
        // is hidden or sliding out.
        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/** Swatch colours offered by the workspace colour pickers, as hex strings (monochrome base + a few accents). */
internal val WorkspacePalette: List<String> = listOf(
    "#A1A1AA", "#E4E4E7", "#3B82F6", "#22C55E", "#EF4444",
    "#F59E0B", "#A855F7", "#EC4899", "#14B8A6", "#F97316",
)

/**
 * Builds the panel's body: a header with a close action, either the create form or the button that
 * opens it, the workspace list, the delete dialog when one is pending, and the loading effect. It
 * reads everything from the view model's state and keeps only the create draft locally.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkspaceManagerContent(
    onClose: () -> Unit,
    vm: WorkspacesViewModel,
    startCreating: Boolean
) {
    // Delegated collection recomposes this function on every new state emission from the view
    // model.
    val state by vm.state.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so the draft name, color and open form are lost when
    // the overlay hides.
    val creating = remember { mutableStateOf(startCreating) }
    val newName = remember { mutableStateOf("") }
    val newColor = remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = stringResource(Res.string.workspace_manager_title),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Text(
                            text = stringResource(Res.string.workspace_manager_subtitle),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(Res.string.cd_workspace_close_manager))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { padding ->
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = Dimens.spacing_xl)
        ) {
            // The form and the "create" button take turns in the same slot, so only one of them is
            // on screen at a time.
            if (creating.value) {
                CreateRow(
                    name = newName.value,
                    onNameChange = { newName.value = it },
                    color = newColor.value,
                    onColorChange = { newColor.value = it },
                    onConfirm = {
                        // The form resets right after dispatch, without waiting for the result.
                        if (newName.value.isNotBlank()) {
                            // A null color is sent when the user left the "none" swatch selected.
                            vm.dispatch(WorkspacesIntent.Create(newName.value, newColor.value))
                            newName.value = ""
                            newColor.value = null
                            creating.value = false
                        }
                    },
                    onCancel = {
                        newName.value = ""
                        newColor.value = null
                        creating.value = false
                    }
                )
                // The spacer keeps the open form apart from the list.
                Spacer(modifier = Modifier.height(Dimens.spacing_m))
            } else {
                // This button only flips local state. Nothing is dispatched until the form is
                // confirmed.
                Button(
                    onClick = { creating.value = true },
                    modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spacing_s)
                ) {
                    // The icon has no description because the text after it names the action.
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(Dimens.icon_size_medium))
                    Spacer(modifier = Modifier.width(Dimens.spacing_s))
                    // The button reuses the same label as the form's confirm button.
                    Text(text = stringResource(Res.string.workspace_create_cta))
                }
            }
            // Keying by id keeps each row's state with its workspace when the list changes. Delete
            // is offered only while more than one workspace exists, so the last one cannot be
            // removed from here.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                modifier = Modifier.fillMaxSize()
            ) {
                // LazyColumn keys must be unique, so two workspaces with the same id would fail
                // here. Each callback captures its own workspace.id. canDelete is computed from
                // the whole list: for example, with a single workspace, 1 > 1 is false and that
                // row gets the tooltip-only button.
                items(state.list, key = { it.id }) { workspace ->
                    WorkspaceRow(
                        workspace,
                        state.activeId == workspace.id,
                        { vm.dispatch(WorkspacesIntent.Rename(workspace.id, it)) },
                        { vm.dispatch(WorkspacesIntent.UpdateColor(workspace.id, it)) },
                        { vm.dispatch(WorkspacesIntent.BeginDelete(workspace.id)) },
                        state.list.size > 1,
                    )
                }
            }
        }
    }

    // The dialog shows only while a delete is pending, and it goes away when the view model clears
    // pendingDelete. The workspace being deleted is left out of the move targets.
    val pending = state.pendingDelete
    // Copying the value into a local val lets the null check smart-cast it for use in the dialog
    // below.
    if (pending != null) {
        // For example, with workspaces A, B and C and B pending, the picker offers only A and C.
        DeleteWorkspaceDialog(
            target = pending,
            otherWorkspaces = state.list.filter { it.id != pending.id },
            onConfirm = { moveTo -> vm.dispatch(WorkspacesIntent.ConfirmDelete(moveTo)) },
            onCancel = { vm.dispatch(WorkspacesIntent.CancelDelete) },
        )
    }

    // Called on every recomposition with the current flag, so it follows isLoading from the view
    // model.
    BlockingLoadingEffect(state.isLoading)
}

// Create-row form: name field, colour picker, and cancel / confirm buttons.
@Composable
private fun CreateRow(
    name: String,
    onNameChange: (String) -> Unit,
    color: String?,
    onColorChange: (String?) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // The form is stateless. The caller owns name and color and decides what confirm and cancel
    // do.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.spacing_s),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(modifier = Modifier.padding(Dimens.spacing_l)) {
            // Pressing Done calls onConfirm even while the name is blank. The caller's own
            // isNotBlank check is what makes that press do nothing, since the disabled button does
            // not cover the keyboard path.
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = stringResource(Res.string.workspace_name_hint)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onConfirm() }),
                singleLine = true,
            )
            Spacer(Modifier.height(Dimens.spacing_m))
            // Passing null as selected puts the check on the "none" chip.
            ColorPickerRow(selected = color, onSelect = onColorChange)
            Spacer(Modifier.height(Dimens.spacing_m))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only calls back. Clearing the draft is left to the caller's handler.
                TextButton(onClick = onCancel) { Text(text = stringResource(Res.string.action_cancel)) }
                Spacer(Modifier.width(Dimens.spacing_s))
                // Confirm stays disabled while the name is empty or only whitespace.
                Button(onClick = onConfirm, enabled = name.isNotBlank()) {
                    // The icon is decorative because the text beside it names the action.
                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(Dimens.icon_size_medium))
                    Spacer(modifier = Modifier.width(Dimens.spacing_s))
                    Text(text = stringResource(Res.string.workspace_create_cta))
                }
            }
        }
    }
}

/** One workspace row: color dot with its picker, inline name editing, session count, rename/delete actions. */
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
    var editing by remember(workspace.id) { mutableStateOf(false) }
    // The draft starts from the current name when first remembered. Because the key is only the
    // id, a rename arriving from elsewhere does not refresh an open draft. The cancel button below
    // copies the latest name back.
    var draftName by remember(workspace.id) { mutableStateOf(workspace.name) }
    // Kept as a MutableState object rather than a delegate so it can be handed to
    // WorkspaceColorPickerItems, which closes the menu after a pick.
    val colorPickerOpen = remember(workspace.id) { mutableStateOf(false) }
    // A blank or whitespace-only draft is ignored, so editing stays open until a non-blank name is
    // entered. Keyboard Done and the check button both go through here.
    val renameConfirm = {
        if (draftName.isNotBlank()) {
            // Editing closes right after the dispatch, without waiting for the view model. The row
            // then shows workspace.name from the state, not the draft.
            onRename(draftName)
            editing = false
        }
    }
    // The active workspace gets the higher container colour so it stands out in the list.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (isActive) MaterialTheme.colorScheme.surfaceContainerHigh
            else MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(Dimens.spacing_l),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The Box stacks the dot, a transparent circular click target of the same size, and
            // the menu. This anchors the menu to the dot.
            Box {
                WorkspaceDot(color = workspace.color, name = workspace.name, size = 28.dp)
                // Clicking the dot opens the color picker; the overlay matches the dot's size.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .clickable { colorPickerOpen.value = true },
                )
                // Clicking outside the menu or pressing back dismisses it without changing the
                // color.
                DropdownMenu(
                    expanded = colorPickerOpen.value,
                    onDismissRequest = { colorPickerOpen.value = false },
                ) {
                    // DropdownMenu content runs in a ColumnScope, which is the receiver this
                    // helper requires.
                    WorkspaceColorPickerItems(onUpdateColor, colorPickerOpen)
                }
            }
            Spacer(Modifier.width(Dimens.spacing_m))
            // While editing, the text field and the confirm/cancel buttons replace the name, the
            // session count, the edit button and the delete button.
            if (editing) {
                OutlinedTextField(
                    value = draftName,
                    onValueChange = { draftName = it },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { renameConfirm() }),
                    singleLine = true,
                )
                Spacer(Modifier.width(Dimens.spacing_s))
                // The check button and keyboard Done share one handler, so both obey the same
                // blank-name rule.
                IconButton(onClick = renameConfirm) {
                    Icon(imageVector = Icons.Default.Check, contentDescription = null)
                }
                // Copying workspace.name back discards the draft, so the next edit starts from the
                // current name.
                IconButton(onClick = {
                    draftName = workspace.name
                    editing = false
                }) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            } else {
                // The weighted column takes the remaining width and pushes the action buttons to
                // the end. Long names are cut to one line with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = workspace.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The session count is passed as the format argument of the plural-style
                    // resource string.
                    Text(
                        text = stringResource(Res.string.workspace_session_count, workspace.sessionCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(onClick = { editing = true }) {
                    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
                }
                // canDelete alone decides which variant of the delete control is shown.
                DeleteWorkspaceButton(canDelete, onDelete)
            }
        }
    }
}

// Disabled header item followed by a row of colour swatches shown inside the dropdown menu.
@Composable
private fun ColumnScope.WorkspaceColorPickerItems(
    onUpdateColor: (String) -> Unit,
    colorPickerOpen: MutableState<Boolean>,
) {
    // The disabled item acts only as a label above the swatches, so its click handler is empty.
    DropdownMenuItem(
        text = { Text(text = stringResource(Res.string.workspace_color_label)) },
        enabled = false,
        onClick = {},
    )
    Row(
        modifier = Modifier.padding(Dimens.spacing_s),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike ColorPickerRow there is no "none" swatch here, and the callback takes a non-null
        // String. An existing workspace's color can be changed from the row but not cleared.
        for (hex in WorkspacePalette) {
            // Picking a swatch applies the colour and closes the picker.
            Box(
                modifier = Modifier
                    .padding(Dimens.spacing_xs)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(Color(parseHex(hex)))
                    .clickable {
                        // The color is applied before the menu closes, so a pick always reaches
                        // the view model.
                        onUpdateColor(hex)
                        colorPickerOpen.value = false
                    },
            )
        }
    }
}

/**
 * Renders the row's delete control in one of two variants, active or inert, both showing the same
 * error-tinted close icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeleteWorkspaceButton(enabled: Boolean, onDelete: () -> Unit) {
    if (enabled) {
        // The error content colour marks this as a destructive action.
        IconButton(
            onClick = onDelete,
            colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) {
            Icon(imageVector = Icons.Default.Close, contentDescription = null)
        }
    } else {
        // When deletion is not allowed, onDelete is never wired up. The tooltip above the
        // disabled control is the only response.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
            tooltip = { PlainTooltip { Text(text = stringResource(Res.string.workspace_cannot_delete_last)) } },
            state = rememberTooltipState(),
        ) {
            // The disabled button is there only to anchor the tooltip and keep the layout the same
            // as the active variant.
            IconButton(
                onClick = {},
                enabled = false,
                colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                Icon(imageVector = Icons.Default.Close, contentDescription = null)
            }
        }
    }
}

/**
 * Asks the user to confirm deleting [target]. When it has sessions, the user picks the workspace
 * they move to and [onConfirm] gets its id; without sessions it gets null, so a leftover selection
 * never triggers a move.
 */
@Composable
private fun DeleteWorkspaceDialog(
    target: WorkspaceDto,
    otherWorkspaces: List<WorkspaceDto>,
    onConfirm: (moveSessionsTo: String?) -> Unit,
    onCancel: () -> Unit,
) {
    // Defaults to the first other workspace, or an empty id when there is none. An empty id keeps
    // the delete button disabled while sessions exist.
    var selectedTarget by remember { mutableStateOf(otherWorkspaces.firstOrNull()?.id.orEmpty()) }
    // This drives three things: the message, whether the picker shows, and whether delete needs a
    // selection.
    val hasSessions = target.sessionCount > 0

    // Tapping outside the dialog or pressing back dispatches the same cancel as the dismiss
    // button. selectedTarget has no remember key, so its default is computed once each time the
    // dialog enters composition.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(text = stringResource(Res.string.workspace_delete_title)) },
        text = {
            Column {
                // The session count feeds the message's format argument, so the user sees how many
                // sessions will be moved.
                Text(
                    if (hasSessions) stringResource(Res.string.workspace_delete_with_sessions, target.sessionCount)
                    else stringResource(Res.string.workspace_delete_empty),
                )
                // For a workspace with zero sessions there is nothing to move, so no picker is
                // built and the selection is never shown.
                if (hasSessions) {
                    Spacer(modifier = Modifier.height(Dimens.spacing_m))
                    // One selectable row per remaining workspace; the whole row is the tap target,
                    // and the background and check mark the current choice.
                    otherWorkspaces.forEach { ws ->
                        val selected = selectedTarget == ws.id
                        // Tapping a row only updates local state. Nothing is sent until the
                        // confirm button is pressed.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedTarget = ws.id },
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) MaterialTheme.colorScheme.surfaceContainerHigh else Color.Transparent,
                        ) {
                            // The row draws the check itself, and the Surface around it draws the
                            // highlighted background.
                            DeleteTargetRow(ws, selected)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(if (hasSessions) selectedTarget else null) },
                enabled = !hasSessions || selectedTarget.isNotEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                // For example, with 3 sessions and no other workspace, nothing can be selected and
                // the button stays disabled. With 0 sessions it is enabled at once and sends null.
                Text(
                    if (hasSessions) stringResource(Res.string.workspace_delete_move_cta)
                    else stringResource(Res.string.workspace_delete_cta),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text(text = stringResource(Res.string.action_cancel)) }
        },
    )
}

/** A workspace entry in the move-sessions destination picker, with a check mark when selected. */
@Composable
private fun DeleteTargetRow(ws: WorkspaceDto, selected: Boolean) {
    // Lays out the candidate's dot, its name and an optional check in a single padded line.
    Row(
        modifier = Modifier.padding(horizontal = Dimens.spacing_m, vertical = Dimens.spacing_s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No size is passed, so the dot uses WorkspaceDot's default, which is smaller than the 28
        // dp used in the list rows.
        WorkspaceDot(color = ws.color, name = ws.name)
        Spacer(Modifier.width(Dimens.spacing_s))
        // The weighted name fills the middle of the line, which keeps the check aligned at the end
        // of every row.
        Text(
            text = ws.name,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        if (selected) {
            Icon(imageVector = Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * The color swatch row: a "none" chip plus the palette, with the
 * selected one marked by a check.
 */
@Composable
private fun ColorPickerRow(
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    // The picker is stateless: it reports taps through onSelect and the caller decides what
    // becomes selected.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
        verticalAlignment = Alignment.Top,
    ) {
        // "none" swatch
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .clickable { onSelect(null) },
            contentAlignment = Alignment.Center,
        ) {
            // A null selection marks the "none" chip, which is also the create form's starting
            // state.
            if (selected == null) {
                // onSurfaceVariant is used because this chip sits on a neutral surface colour
                // rather than a palette colour.
                Icon(Icons.Default.Check, null, Modifier.size(Dimens.icon_size_medium), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        WorkspacePalette.forEach { hex ->
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color(parseHex(hex)))
                    .clickable { onSelect(hex) },
                contentAlignment = Alignment.Center,
            ) {
                // The match is exact string equality. A value spelled differently from its palette
                // entry, for example "#3b82f6" in lowercase, marks no swatch at all.
                if (selected == hex) {
                    // onPrimary is used to tint the check drawn over a coloured swatch.
                    Icon(Icons.Default.Check, null, Modifier.size(Dimens.icon_size_medium), tint = MaterialTheme.colorScheme.onPrimary)
                }
            }
        }
    }
}

/**
 * Preview with the first palette entry selected, which puts the check on the first coloured
 * swatch.
 */
@Preview
@Composable
private fun ColorPickerRowSelectedPreview() {
    Box(modifier = Modifier.padding(16.dp)) {
        // The selection callback is a no-op, so taps in the preview change nothing.
        ColorPickerRow(WorkspacePalette.firstOrNull()) {}
    }
}

/**
 * Preview with no color selected, which puts the check on the "none" chip.
 */
@Preview
@Composable
private fun ColorPickerRowNonePreview() {
    Box(modifier = Modifier.padding(16.dp)) {
        // Passing null selects the "none" chip, as a new draft does.
        ColorPickerRow(null) {}
    }
}
