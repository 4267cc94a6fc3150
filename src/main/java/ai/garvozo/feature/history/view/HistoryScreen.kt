package ai.garvozo.feature.history.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryStatus
import ai.garvozo.feature.history.data.SummaryDto
import ai.garvozo.feature.history.viewmodel.HistoryIntent
import ai.garvozo.feature.history.viewmodel.HistoryViewModel
import ai.garvozo.feature.workspace.view.WorkspaceDot
import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import ai.garvozo.ui.asString
import ai.garvozo.ui.components.ErrorRetryView
import ai.garvozo.ui.theme.Dimens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.cd_delete_summary
import garvozo.composeapp.generated.resources.history_status_retryable_error
import garvozo.composeapp.generated.resources.label_generate_summary
import garvozo.composeapp.generated.resources.nav_history
import garvozo.composeapp.generated.resources.view_transcription_details
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * History: the active workspace's sessions, newest first, with search, filters and the date
 * dialog. Selecting a card shows its actions (open, retry, generate a summary, move to another
 * workspace, delete); opening one shows [SessionDetailScreen] until it is closed, where the locked
 * chat's upgrade calls [onUpgrade]. The list is refreshed when the screen opens and by its refresh
 * button; polling stops when the screen leaves.
 */
@Composable
fun HistoryScreen(onUpgrade: () -> Unit = {}) {
    val vm = koinViewModel<HistoryViewModel>()
    val stateHolder = vm.state.collectAsState()
    val state = stateHolder.value
    val dispatch = vm::dispatch
    val snackbarHostState = remember { SnackbarHostState() }
    val message = state.userMessage?.asString()
    val scope = rememberCoroutineScope()

    LaunchedEffect(vm) { dispatch(HistoryIntent.Refresh) }
    DisposableEffect(vm) { StopPollingOnDispose(vm) }
    LaunchedEffect(message) {
        // Shown in the screen's scope: clearing the message restarts this effect, which must not
        // cancel the snackbar.
        if (message != null) {
            scope.launch { snackbarHostState.showSnackbar(message) }
            dispatch(HistoryIntent.ClearMessage)
        }
    }

    Box(Modifier.fillMaxSize()) {
        val detail = state.detail
        if (state.selectedId != null && detail != null) {
            when (detail) {
                is Resource.Success -> SessionDetailScreen(
                    summary = detail.data,
                    matchesRes = state.matches,
                    timelineRes = state.timeline,
                    transcriptRes = state.transcript,
                    onClose = { dispatch(HistoryIntent.CloseDetail) },
                    onSpeakerRename = { id, name -> dispatch(HistoryIntent.UpdateSpeakerName(id, name)) },
                    onRetry = { dispatch(HistoryIntent.RetryLoadDetail) },
                    onUpgrade = onUpgrade,
                )
                is Resource.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                is Resource.Error -> Column(Modifier.fillMaxSize()) {
                    IconButton(onClick = { dispatch(HistoryIntent.CloseDetail) }) { closeIcon() }
                    ErrorRetryView(onRetry = { dispatch(HistoryIntent.RetryLoadDetail) }, title = detail.message.asString(), description = "")
                }
            }
        } else {
            Column(Modifier.fillMaxSize().padding(Dimens.spacing_m), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(Res.string.nav_history), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = { dispatch(HistoryIntent.Refresh) }) { Icon(Icons.Default.Refresh, contentDescription = null) }
                }
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = { dispatch(HistoryIntent.SetSearchQuery(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    leadingIcon = ComposableSingletons.searchIconWithTooltip,
                    placeholder = ComposableSingletons.searchPlaceholder,
                    trailingIcon = if (state.searchQuery.isEmpty()) null else {
                        { IconButton(onClick = { dispatch(HistoryIntent.SetSearchQuery("")) }, content = ComposableSingletons.clearSearchIcon) }
                    },
                )
                HistoryFiltersRow(state = state, onDispatch = dispatch, onOpenCalendar = { dispatch(HistoryIntent.ToggleCalendarPicker) })
                ResourceContent(state.list, onRetry = { dispatch(HistoryIntent.Refresh) }) { items ->
                    SessionList(items, vm, stateHolder)
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(Dimens.spacing_m))
    }

    if (state.showCalendarPicker) {
        DateRangeCalendarDialog(
            initialStart = state.dateFilterStart,
            initialEnd = state.dateFilterEnd,
            onApply = { start, end -> dispatch(HistoryIntent.ApplyDateFilter(start, end)) },
            onClear = { dispatch(HistoryIntent.ClearDateFilter) },
            onDismiss = { dispatch(HistoryIntent.ToggleCalendarPicker) },
        )
    }
    if (state.showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { dispatch(HistoryIntent.CancelRemoveItem) },
            title = { Text(stringResource(Res.string.cd_delete_summary)) },
            confirmButton = { TextButton(onClick = { dispatch(HistoryIntent.ConfirmRemoveItem) }, content = ComposableSingletons.removeButtonLabel) },
            dismissButton = { TextButton(onClick = { dispatch(HistoryIntent.CancelRemoveItem) }, content = ComposableSingletons.cancelButtonLabel) },
        )
    }
}

/** The cards, with the new-session flash and pill, and the selected card's actions under it. */
@Composable
private fun SessionList(items: List<SummaryDto>, vm: HistoryViewModel, stateHolder: androidx.compose.runtime.State<ai.garvozo.feature.history.viewmodel.HistoryState>) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val knownIds = remember { mutableStateOf(emptySet<String>()) }
    val flashId = remember { mutableStateOf<String?>(null) }
    val showNewPill = remember { mutableStateOf(false) }
    LaunchedEffect(items) { highlightNewestItem(items, listState, knownIds, flashId, showNewPill) }
    LaunchedEffect(listState.firstVisibleItemIndex) { if (listState.firstVisibleItemIndex <= 1) showNewPill.value = false }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
            items(items.size, key = ItemKeyLookup({ it: SummaryDto -> it.id }, items)) { index ->
                Column {
                    HistoryListItem(items, index, vm, stateHolder, flashId)
                    if (stateHolder.value.selectedId == items[index].id) SessionActions(items[index], stateHolder.value.activeWorkspaceId, vm::dispatch)
                }
            }
        }
        AnimatedVisibility(showNewPill.value, Modifier.align(Alignment.TopCenter)) {
            Surface(
                onClick = { showNewPill.value = false; scope.launch { scrollToTop(listState) } },
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
                content = ComposableSingletons.newSessionPill,
            )
        }
    }
}

@Composable
private fun SessionActions(item: SummaryDto, activeWorkspaceId: String?, dispatch: (HistoryIntent) -> Unit) {
    val status = HistoryStatus.from(item.status)
    val failed = status in setOf(HistoryStatus.ERROR, HistoryStatus.SUMMARY_FAILED, HistoryStatus.RETRYABLE_ERROR) || item.canRetry == true
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { dispatch(HistoryIntent.OpenDetail(item.id)) }) {
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = stringResource(Res.string.view_transcription_details))
        }
        if (failed) {
            IconButton(onClick = { dispatch(HistoryIntent.RetryProcessing(item.id)) }) {
                Icon(Icons.Default.Refresh, contentDescription = stringResource(Res.string.history_status_retryable_error))
            }
        }
        if (item.summary.isNullOrBlank() && (status == HistoryStatus.COMPLETED || status == HistoryStatus.SUMMARY_FAILED)) {
            IconButton(onClick = { dispatch(HistoryIntent.GenerateSummary(item.id)) }) {
                Icon(Icons.Default.AutoAwesome, contentDescription = stringResource(Res.string.label_generate_summary))
            }
        }
        MoveToWorkspaceMenu(item.workspaceId ?: activeWorkspaceId) { target ->
            dispatch(HistoryIntent.MoveSession(item.id, target.id, target.name))
        }
        if (status.canDelete) {
            IconButton(onClick = { dispatch(HistoryIntent.RemoveItemClicked(item.id)) }, content = ComposableSingletons.deleteSummaryIcon)
        }
    }
}

/** The move icon and its "Move to" menu of the workspaces, the session's own one checked. */
@Composable
private fun MoveToWorkspaceMenu(currentWorkspaceId: String?, onMove: (WorkspaceDto) -> Unit) {
    val workspaces = koinInject<WorkspacesViewModel>().state.collectAsState().value.list
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, content = ComposableSingletons.moveToWorkspaceIcon)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Box(Modifier.padding(horizontal = Dimens.spacing_m, vertical = Dimens.spacing_xs)) { ComposableSingletons.moveMenuTitle() }
            workspaces.forEach { w ->
                DropdownMenuItem(
                    text = { Text(w.name) },
                    onClick = { open = false; onMove(w) },
                    leadingIcon = { WorkspaceDot(color = w.color, name = w.name) },
                    trailingIcon = if (w.id == currentWorkspaceId) ComposableSingletons.currentWorkspaceCheck else null,
                )
            }
        }
    }
}
