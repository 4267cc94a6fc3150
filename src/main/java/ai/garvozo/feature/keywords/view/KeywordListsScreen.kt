/*
 * Lets the user manage keyword lists and the keywords inside them, in two columns. The screen
 * reads everything from the view model's state flow and sends every list or keyword change as a
 * KeywordListsIntent. The left column creates lists and shows them, and the right column shows the
 * keywords of the list whose id equals selectedListId. The screen keeps only two pieces of local
 * state: which list is waiting for delete confirmation, and each row's rename text while it is
 * being edited. A list delete is only dispatched after the confirm dialog, while a keyword delete
 * is dispatched at once.
 */
package ai.garvozo.feature.keywords.view

import ai.garvozo.feature.keywords.data.KeywordListDto
import ai.garvozo.feature.keywords.viewmodel.KeywordListsIntent
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.ui.components.ErrorRetryView
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.keywords_no_list_selected
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import ai.garvozo.feature.keywords.view.ComposableSingletons.KeywordListsScreenKt as S

/**
 * The Keywords section: the user's lists on the left (create, select, rename, delete with a
 * confirm dialog), the selected list's keywords on the right (add, delete). The selected list is
 * the one keyword search uses while recording. Messages go to MainScreen's snackbar.
 */
@Composable
fun KeywordListsScreen(vm: KeywordListsViewModel = koinInject()) {
    // Each new state the view model emits recomposes the whole screen.
    val state by vm.state.collectAsState()
    // On error the retry view replaces the whole screen. The early return comes before
    // pendingDelete's remember, so a delete waiting for confirmation is forgotten while this view
    // shows.
    if (state.hasError) {
        ErrorRetryView(onRetry = { vm.dispatch(KeywordListsIntent.Load) })
        return
    }
    // Holds the id of the list waiting for delete confirmation. A null value means no dialog is
    // shown.
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    // This is null when nothing is selected, or when selectedListId matches no list in the current
    // lists, for example after that list is deleted. The right column then shows the placeholder
    // text.
    val selected = state.lists.firstOrNull { it.id == state.selectedListId }

    Column(Modifier.fillMaxSize()) {
        // The bar is drawn above the content while loading, and the lists stay visible and usable
        // under it.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(
            modifier = Modifier.fillMaxSize().padding(Dimens.spacing_m),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_m),
        ) {
            // The list column has a fixed width of 300dp, and the keyword column takes whatever
            // width is left.
            Column(Modifier.width(300.dp).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The typed name lives in the view model's state, not here. Each keystroke is
                    // dispatched and comes back through state.newListName.
                    OutlinedTextField(
                        value = state.newListName,
                        onValueChange = { vm.dispatch(KeywordListsIntent.UpdateNewListName(it)) },
                        placeholder = S.newListNameHintText,
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Sends whatever name the field holds at the moment of the tap. This code does
                    // not check for empty or duplicate names.
                    IconButton(
                        onClick = { vm.dispatch(KeywordListsIntent.CreateList(state.newListName)) },
                        content = S.addListIcon,
                    )
                }
                Spacer(Modifier.padding(Dimens.spacing_xs))
                // Each item is keyed by list id, so per-item state stays with its list when the
                // list order changes. An example is the row's rename text, which is also
                // remembered per list.id.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(Dimens.spacing_xs)) {
                    items(state.lists, key = { it.id }) { list ->
                        KeywordListRow(
                            list = list,
                            isSelected = list.id == state.selectedListId,
                            onSelect = { vm.dispatch(KeywordListsIntent.SelectList(list.id)) },
                            onRename = { vm.dispatch(KeywordListsIntent.UpdateList(list.id, it)) },
                            onDelete = { pendingDelete = list.id },
                        )
                    }
                }
            }

            // The right column ends early when no list is selected. The return@Column below leaves
            // only this column, and the rest of the screen still renders.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                if (selected == null) {
                    Text(
                        text = stringResource(Res.string.keywords_no_list_selected),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Leaves only the keyword column, so the dialog below still composes.
                    return@Column
                }
                Text(text = selected.name, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.padding(Dimens.spacing_xs))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The new keyword's text is held in view model state, the same way as the new
                    // list name.
                    OutlinedTextField(
                        value = state.newKeywordValue,
                        onValueChange = { vm.dispatch(KeywordListsIntent.UpdateNewKeywordValue(it)) },
                        placeholder = S.addKeywordHintText,
                        supportingText = S.addHintAccentsText,
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Sends the selected list's id together with the current text, so the keyword
                    // is added to the list shown on the right.
                    IconButton(
                        onClick = { vm.dispatch(KeywordListsIntent.AddKeyword(selected.id, state.newKeywordValue)) },
                        content = S.addKeywordIcon,
                    )
                }
                LazyColumn {
                    // Keywords are keyed by their own id so items keep their identity across
                    // additions and deletions.
                    items(selected.keywords, key = { it.id }) { keyword ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                        ) {
                            S.keywordLabelIcon()
                            Text(text = keyword.value, modifier = Modifier.weight(1f))
                            // Deleting a keyword is dispatched immediately, with no confirmation
                            // step, unlike deleting a list.
                            IconButton(
                                onClick = { vm.dispatch(KeywordListsIntent.DeleteKeyword(selected.id, keyword.id)) },
                                content = S.cancelIcon,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the layout and only while an id is pending. Confirm
    // dispatches DeleteList and clears the id. Dismissing or cancelling clears it without
    // dispatching anything.
    pendingDelete?.let { id ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = S.deleteConfirmTitleText,
            text = S.deleteConfirmMessageText,
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.dispatch(KeywordListsIntent.DeleteList(id))
                        pendingDelete = null
                    },
                    content = S.removeButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }, content = S.cancelButtonText) },
        )
    }
}

/** One list: tap to select; edit renames it in place (✓ saves, ✕ drops the edit); delete asks first. */
@Composable
private fun KeywordListRow(
    list: KeywordListDto,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // A null value means the row shows its name. A non-null value is the text being edited. Keying
    // remember on list.id drops an edit in progress if this row slot is reused for a different
    // list.
    var editName by remember(list.id) { mutableStateOf<String?>(null) }
    // The whole row selects the list on tap, and the selected list is filled with
    // primaryContainer.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        shape = MaterialTheme.shapes.small,
        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(start = Dimens.spacing_s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A local copy is taken because editName is a delegated var, so the null check below
            // could not smart-cast it.
            val name = editName
            if (name != null) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { editName = it },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Passes the edited text exactly as typed, with no trimming or empty check here,
                // then returns the row to display mode.
                IconButton(
                    onClick = {
                        onRename(name)
                        editName = null
                    },
                    content = S.confirmIcon,
                )
                IconButton(onClick = { editName = null }, content = S.cancelIcon)
            } else {
                Text(text = list.name, modifier = Modifier.weight(1f))
                // Editing starts from the list's current name.
                IconButton(onClick = { editName = list.name }, content = S.editIcon)
                IconButton(onClick = onDelete, content = S.deleteIcon)
            }
        }
    }
}
