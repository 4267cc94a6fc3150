package ai.garvozo.feature.workspace.view

import ai.garvozo.feature.workspace.viewmodel.WorkspacesIntent
import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import ai.garvozo.ui.components.BlockingLoadingEffect
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject

@Composable
fun WorkspaceManagerOverlay(
    visible: Boolean,
    onClose: () -> Unit,
    vm: WorkspacesViewModel = koinInject(),
) {
    // Keyed on visible, so every opening reloads the list, while closing dispatches nothing.
    LaunchedEffect(visible) {
        if (visible) vm.dispatch(WorkspacesIntent.Load)
    }
    AnimatedVisibility(
        visible = visible,
        enter = slideInHorizontally { it },
        exit = slideOutHorizontally { it },
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            WorkspaceManagerContent(onClose = onClose, vm = vm)
        }
    }
}

/** Colors offered when picking a workspace color. */
private val WorkspacePalette = listOf(
    "#AACFFF", "#8A90A0", "#DDBCE0", "#7FB98E",
    "#E7C06B", "#FFB4AB", "#6BB5C4", "#B79BFF",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkspaceManagerContent(
    onClose: () -> Unit,
    vm: WorkspacesViewModel,
) {
    val state by vm.state.collectAsState()

    // Form state is held with plain remember, so it is lost when this content leaves composition
    // after the overlay hides.
    var creating by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newColor by remember { mutableStateOf<String?>(null) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Workspaces") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Text("←")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            item {
                Text(
                    text = "Bots are shared across all workspaces.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MutedText,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp),
                )
            }
            if (creating) {
                item {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text("New workspace name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
                item {
                    SwatchPicker(
                        selected = newColor,
                        onPick = { newColor = it },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // All three fields are reset so the next form opens empty.
                        TextButton(onClick = { creating = false; newName = ""; newColor = null }) {
                            Text("Cancel")
                        }
                        // Create needs a non-blank name. The name goes out as typed and the color
                        // may be null. The form resets right after dispatch, without waiting for
                        // the result.
                        TextButton(
                            enabled = newName.isNotBlank(),
                            onClick = {
                                vm.dispatch(WorkspacesIntent.Create(newName, newColor))
                                creating = false
                                newName = ""
                                newColor = null
                            },
                        ) { Text("Create") }
                    }
                }
            } else {
                item {
                    TextButton(
                        onClick = { creating = true },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    ) { Text("+ New workspace") }
                }
            }

            // Keying by id keeps each row's state with its workspace when the list changes, so ids
            // must be unique, since LazyColumn rejects duplicate keys. Delete is offered only
            // while more than one workspace exists, so the last one cannot be removed from here.
            items(state.list, key = { it.id }) { ws ->
                WorkspaceRow(
                    workspace = ws,
                    isActive = state.activeId == ws.id,
                    canDelete = state.list.size > 1,
                    onClick = { vm.dispatch(WorkspacesIntent.SelectActive(ws.id)) },
                    onSetDefault = { vm.dispatch(WorkspacesIntent.SetDefault(ws.id)) },
                    onRename = { name, color ->
                        vm.dispatch(WorkspacesIntent.Rename(ws.id, name = name, color = color))
                    },
                    onDelete = { vm.dispatch(WorkspacesIntent.RequestDelete(ws.id)) },
                )
            }
        }
    }

    // The dialog shows only while a delete is pending, and it goes away when the view model clears
    // pendingDelete.
    val pending = state.pendingDelete
    if (pending != null) {
        // The workspace being deleted is left out, so the dialog only offers other workspaces as
        // the place to move its contents.
        val otherWorkspaces = state.list.filter { it.id != pending.id }
        // remember(vm) keeps the same callback instances across recompositions while the view
        // model stays the same.
        val onDeleteConfirm = remember(vm) {
            { moveTo: String ->
                vm.dispatch(WorkspacesIntent.ConfirmDelete(moveTo))
            }
        }
        // The trailing Unit makes this a () -> Unit whatever dispatch returns.
        val onDeleteCancel = remember(vm) { { vm.dispatch(WorkspacesIntent.CancelDelete); Unit } }
        DeleteWorkspaceDialog(
            target = pending,
            otherWorkspaces = otherWorkspaces,
            onConfirm = onDeleteConfirm,
            onCancel = onDeleteCancel,
        )
    }

    BlockingLoadingEffect(state.isLoading)
}
