/*
 * Shows a full-screen workspace list that slides up over other content. From it the user can
 * create a workspace with a name and an optional color, focus a workspace, or delete one after
 * choosing where its sessions should go. WorkspaceManagerOverlay only runs the enter and exit
 * animation and passes the view model to WorkspaceManagerContent. That composable reads the list
 * and the pending-delete id from the view model state and sends each user action back as a
 * WorkspacesIntent. The draft of a new workspace lives in local remembered state until Create is
 * pressed, while a delete takes two steps: AskDelete sets a pending id, DeleteWorkspaceDialog
 * appears, and its answer becomes ConfirmDelete or CancelDelete.
 */
package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.feature.workspace.viewmodel.WorkspacesIntent
import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The default vm comes from viewModel with a factory lambda, so within one ViewModelStoreOwner the
 * same instance is returned on every recomposition and survives the overlay being hidden and shown
 * again.
 */
@Composable
fun WorkspaceManagerOverlay(
    visible: Boolean,
    onClose: () -> Unit,
    vm: WorkspacesViewModel = viewModel { WorkspacesViewModel() },
) {
    // Slides in from and out to the bottom edge by the full height of the content
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically { it },
        exit = slideOutVertically { it },
    ) {
        // Content is composed only while visible or during the exit slide; once hidden it leaves
        // composition, so the remembered draft fields inside it are discarded.
        WorkspaceManagerContent(onClose, vm)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkspaceManagerContent(
    onClose: () -> Unit,
    vm: WorkspacesViewModel,
) {
    // collectAsState recomposes on each new emission, so the list, the active flags and
    // pendingDelete used below follow the latest value the view model has published.
    val state by vm.state.collectAsState()
    // creating switches the top of the screen between the create form and the "+ New workspace"
    // button; newName and newColor hold the draft only in composition, not in the view model.
    var creating by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newColor by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Workspaces") },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        // Content
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (creating) {
                Text("PROJECT", fontSize = 10.sp, letterSpacing = 0.5.sp, color = Color(0xFF71717A), fontWeight = FontWeight.SemiBold)
                OutlinedTextField(value = newName, onValueChange = { newName = it }, placeholder = { Text("Project name (e.g. Personal)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                Text("COLOR", fontSize = 10.sp, letterSpacing = 0.5.sp, color = Color(0xFF71717A), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                ColorPickerRow(value = newColor, onChange = { newColor = it })
                Text("Few websites allow you to use different accounts over the same proxy exit.", color = Color(0xFF71717A), fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
                Button(
                    onClick = {
                        if (newName.isNotBlank()) {
                            // Create receives the name untrimmed and the color, which stays null
                            // when none was picked; a blank or whitespace-only name does nothing
                            // and the form stays open.
                            vm.dispatch(WorkspacesIntent.Create(newName, newColor))
                            // Clearing the draft right after dispatch makes the next opening of
                            // the form start empty, whatever the view model then does with the
                            // request.
                            newName = ""; newColor = null; creating = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Create workspace") }
            } else {
                OutlinedButton(
                    onClick = { creating = true },
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                ) { Text("+ New workspace") }
            }
            // Fixed 24dp strip with a 1dp border that holds a single line of notice text between
            // the form and the list.
            Column(
                verticalArrangement = Arrangement.Center,
                modifier = Modifier.fillMaxWidth().height(24.dp)
                    .background(Color(0xFF0A0A0A))
                    .border(
                        width = 1.dp,
                        color = Color(0xFF27272A),
                        shape = RectangleShape,
                    ),
            ) {
                Text(
                    "Your browser fingerprint and proxy stay the same across workspaces.",
                    color = Color(0xFF52525B),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // weight(1f) gives the list all the height left after the form and the notice strip,
            // so opening the form shrinks the list; the 96dp bottom padding lets the last card
            // scroll well above the lower edge.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp),
            ) {
                // Keying by id keeps each card's remembered values tied to its workspace when
                // items move or are removed; LazyColumn throws if two workspaces share an id.
                items(state.list, key = { it.id }) { ws ->
                    val isActive = ws.active
                    // The parsed accent is cached per accent string and recomputed only when that
                    // string changes; null means the workspace has no accent.
                    val accentColor = remember(ws.accent) { ws.accent?.let { Color(parseHex(it)) } }
                    val accentIsLight = remember(accentColor) {
                        // Weighted sum of the channels with the Rec. 709 luma weights decides
                        // contrast: pure green gives 0.7152 and counts as light, pure red gives
                        // 0.2126 and counts as dark, and no accent counts as dark.
                        accentColor?.let { c -> 0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue > 0.5f } ?: false
                    }
                    // The active card's background is its accent, or the theme background without
                    // one, and its text turns near-black on light accents and near-white on dark
                    // ones.
                    val activeContainer = accentColor ?: MaterialTheme.colorScheme.background
                    val onActiveContainer = if (accentIsLight) Color(0xFF111111) else Color(0xFFF4F4F5)
                    // proxyColor below takes this value on every card, active or not, so the
                    // secondary text color follows the accent's lightness even when the card uses
                    // the surface color.
                    val mutedOnActive = if (accentIsLight) Color(0xFF52525B) else Color(0xFFA1A1AA)
                    // Tapping anywhere on the card sends Focus, the same intent as the Focus
                    // button; the active card also gets a faint white 1dp outline matching the
                    // 16dp corner rounding.
                    ElevatedCard(
                        onClick = { vm.dispatch(WorkspacesIntent.Focus(ws.id)) },
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = if (isActive) activeContainer else MaterialTheme.colorScheme.surface,
                        ),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                            .then(if (isActive) Modifier.border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(16.dp)) else Modifier),
                    ) {
                        Row(
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        ) {
                            // The dot shows the accent color, or gray when the workspace has none.
                            val dotColor = ws.accent?.let { Color(parseHex(it)) } ?: Color(0xFF71717A)
                            // On the active card a second green background is drawn over the
                            // accent, so the dot shows green whenever the workspace is active.
                            Box(
                                modifier = Modifier.width(8.dp).height(8.dp).clip(RoundedCornerShape(4.dp))
                                    .background(dotColor)
                                    .then(if (isActive) Modifier.background(Color(0xFF22C55E)) else Modifier),
                            )
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                    Text(
                                        ws.name,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium,
                                        color = if (isActive) onActiveContainer else Color.Unspecified,
                                    )
                                    if (ws.isDefault) {
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            "default",
                                            fontSize = 10.sp,
                                            color = Color(0xFF71717A),
                                            modifier = Modifier.border(1.dp, Color(0xFF27272A), RoundedCornerShape(4.dp))
                                                .padding(horizontal = 6.dp, vertical = 2.dp),
                                        )
                                    }
                                }
                                val proxyColor = mutedOnActive
                                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                    Icon(Icons.Default.Shield, contentDescription = null, modifier = Modifier.width(11.dp).height(11.dp), tint = Color(0xFF22C55E))
                                    Spacer(Modifier.width(4.dp))
                                    Text("${ws.sessionCount} sessions", fontSize = 11.sp, color = proxyColor)
                                    // The seed prefix appears only when the workspace has at least
                                    // one session; take(6) shows at most six characters, and a
                                    // shorter seed is shown whole.
                                    if (ws.sessionCount > 0) {
                                        Spacer(Modifier.width(4.dp))
                                        Text("· ${ws.seed.take(6)}", fontSize = 11.sp, color = proxyColor)
                                    }
                                    // The weighted spacer pushes the proxy details to the right
                                    // end of the row.
                                    Spacer(Modifier.weight(1f))
                                    Icon(Icons.Default.Public, contentDescription = null, modifier = Modifier.width(11.dp).height(11.dp), tint = proxyColor)
                                    Spacer(Modifier.width(4.dp))
                                    val target = ws.lastProxyTarget
                                    // A workspace with no recorded proxy target shows "direct" and
                                    // "never used" in the default text color rather than
                                    // proxyColor.
                                    if (target != null) {
                                        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                            Box(modifier = Modifier.width(6.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFF22C55E)))
                                            Spacer(Modifier.width(4.dp))
                                            // A missing city is shown as a dash, for example "DE /
                                            // —".
                                            Text("${target.country} / ${target.city ?: "—"}", fontSize = 11.sp, color = proxyColor)
                                            Spacer(Modifier.width(6.dp))
                                            // take(4) shows at most the first four characters of
                                            // the exit node id.
                                            Text("#${target.exitNodeId.take(4)}", fontSize = 11.sp, color = proxyColor, fontFamily = FontFamily.Monospace)
                                            // A hop count of 1 or less adds nothing; 3 hops adds
                                            // "· 3 hops".
                                            if (target.hops > 1) {
                                                Spacer(Modifier.width(4.dp))
                                                Text("· ${target.hops} hops", fontSize = 11.sp, color = proxyColor)
                                            }
                                            Spacer(Modifier.width(6.dp))
                                            Text(relativeTime(target.at), fontSize = 11.sp, color = proxyColor)
                                        }
                                    } else {
                                        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                            Text("direct", fontSize = 11.sp)
                                            Spacer(Modifier.width(6.dp))
                                            Text("never used", fontSize = 11.sp, fontStyle = FontStyle.Italic)
                                        }
                                    }
                                    Spacer(Modifier.width(4.dp))
                                    Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.width(11.dp).height(11.dp), tint = proxyColor)
                                    val recentColor = proxyColor
                                    Text(relativeTime(ws.lastUsedAt), fontSize = 11.sp, color = recentColor)
                                }
                            }
                            // Only cards that are neither active nor default get a Focus button;
                            // the default workspace gets neither Focus nor Delete buttons, though
                            // tapping its card still sends Focus.
                            if (!isActive && !ws.isDefault) {
                                OutlinedButton(onClick = { vm.dispatch(WorkspacesIntent.Focus(ws.id)) }, modifier = Modifier.padding(end = 4.dp)) {
                                    Text("Focus", fontSize = 11.sp)
                                }
                            }
                            if (!ws.isDefault) {
                                // The delete button only asks: AskDelete records the id as
                                // pending, and the dialog below appears once the state reports it.
                                IconButton(onClick = { vm.dispatch(WorkspacesIntent.AskDelete(ws.id)) }) { Icon(Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier.width(16.dp).height(16.dp), tint = Color(0xFF71717A)) }
                            }
                        }
                    }
                }
            }
        }
    }

    // Dialog visibility is driven by view model state rather than local state; it is shown only
    // while the pending id matches a workspace in the current list, and an id with no match shows
    // nothing.
    if (state.pendingDelete != null) {
        val target = state.list.firstOrNull { it.id == state.pendingDelete }
        if (target != null) {
            // Every other workspace is offered as a destination for the sessions, including the
            // default one and the active one.
            DeleteWorkspaceDialog(
                target = target,
                otherWorkspaces = state.list.filter { it.id != target.id },
                onConfirm = { moveTo -> vm.dispatch(WorkspacesIntent.ConfirmDelete(moveTo)) },
                onCancel = { vm.dispatch(WorkspacesIntent.CancelDelete) },
            )
        }
    }
}

/**
 * Confirms a workspace delete and, when the workspace has sessions, asks which other workspace
 * should receive them; the answer goes back as a nullable destination id.
 */
@Composable
private fun DeleteWorkspaceDialog(
    target: WorkspaceDto,
    otherWorkspaces: List<WorkspaceDto>,
    onConfirm: (String?) -> Unit,
    onCancel: () -> Unit,
) {
    // Workspace that receives the sessions of the deleted one; reset when the target changes
    var selectedTarget by remember(target.id) { mutableStateOf(otherWorkspaces.firstOrNull()?.id) }
    val hasSessions = target.sessionCount > 0
    // Confirm is disabled only when there are sessions but no destination, which happens when
    // otherWorkspaces is empty; with zero sessions it is always enabled.
    val canConfirm = !hasSessions || selectedTarget != null
    // Confirm sends null when there are no sessions, even if a destination is selected, so a
    // destination is passed only when sessions must move; dismissing the dialog by tapping outside
    // counts as Cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(if (hasSessions) selectedTarget else null) },
                enabled = canConfirm,
            ) { Text("Delete") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
        title = { Text("Delete workspace?") },
        text = {
            Column {
                Text("\"${target.name}\" will be deleted.", fontSize = 14.sp)
                if (hasSessions) {
                    Text(
                        "Move its ${target.sessionCount} sessions to:",
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Each row is clickable as a whole and its radio button sets the same
                    // selection, so tapping either the name or the button picks that workspace;
                    // the first workspace in the list starts out selected.
                    otherWorkspaces.forEach { ws ->
                        Row(
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable { selectedTarget = ws.id },
                        ) {
                            RadioButton(selected = selectedTarget == ws.id, onClick = { selectedTarget = ws.id })
                            Text(ws.name, fontSize = 14.sp)
                        }
                    }
                }
            }
        },
    )
}

/**
 * Turns "#RRGGBB" or "RRGGBB" into an opaque ARGB value by prefixing FF and keeps eight-digit
 * "AARRGGBB" as given; surrounding whitespace and one leading # are removed first, so "#3B82F6"
 * becomes 0xFF3B82F6.
 */
private fun parseHex(hex: String): Long {
    val clean = hex.trim().removePrefix("#")
    // Any other length, such as three-digit shorthand, falls back to opaque black.
    val hexStr = when (clean.length) {
        6 -> "FF$clean"
        8 -> clean
        else -> "FF000000"
    }
    // A string of the right length with non-hex characters makes toLong throw
    // NumberFormatException into the calling composable; eight hex digits always fit in a Long, so
    // the value cannot overflow.
    return hexStr.toLong(16)
}

/**
 * Previews ColorPickerRow inside the app theme with a color selected.
 */
@Preview
@Composable
private fun ColorPickerRowPreview() {
    GarvozoTheme {
        ColorPickerRow(value = "#3B82F6", onChange = {})
    }
}

/**
 * Previews ColorPickerRow with no color selected, the value a new workspace draft starts with.
 */
@Preview
@Composable
private fun ColorPickerRowNoneSelectedPreview() {
    GarvozoTheme {
        ColorPickerRow(value = null, onChange = {})
    }
}
