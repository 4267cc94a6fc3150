/*
 * Renders a workspace picker chip and the round coloured marker drawn for each workspace.
 * WorkspaceSelector collects the view model's state, picks which workspace to show, and draws a
 * WorkspaceDot for it and for every menu row. Choosing a row sends a SetActive intent back to the
 * view model, while the create and manage rows hand control to the caller's callbacks.
 * WorkspaceDot turns a hex string into a colour through parseHex and shows a lettered disc when
 * that fails. Whether the menu is open is held only inside the composable.
 */
package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.feature.workspace.viewmodel.WorkspacesIntent
import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.cd_workspace_selector
import garvozo.composeapp.generated.resources.workspace_selector_label

/**
 * Dropdown chip that shows the active workspace and opens a menu of all
 * workspaces on tap. Picking an item dispatches `SetActive`; the menu also
 * offers a "New workspace" action and a "Manage workspaces" row that opens
 * the full manager.
 *
 * When [enabled] is false the chip is dimmed and refuses to open the menu;
 * the menu also stays closed while there are no workspaces.
 */
@Composable
fun WorkspaceSelector(
    isExpanded: Boolean,
    onOpenManager: () -> Unit,
    onRequestCreate: () -> Unit,
    vm: WorkspacesViewModel = koinInject(),
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Collecting the state flow makes the chip and menu recompose whenever the list or active id
    // changes.
    val state by vm.state.collectAsState()
    // Remembered local state, so it survives recomposition but is not shared with other selectors.
    var menuOpen by remember { mutableStateOf(false) }
    // Chooses what the chip shows: the workspace matching activeId, else the one flagged default,
    // else the first; with an empty list it is null and the chip falls back to the label resource.
    val active = state.list.find { it.id == state.activeId }
        ?: state.list.find { it.isDefault }
        ?: state.list.firstOrNull()
    // The dimming applies only to the label and arrow; the dot keeps its full colour.
    val contentAlpha = if (enabled) 1f else 0.3f
    // The Box anchors the DropdownMenu to the chip so the menu opens below it.
    Box(modifier = modifier.fillMaxWidth()) {
        // Opening needs both enabled and a non-empty list, so with no workspaces the create and
        // manage rows below cannot be reached from here.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spacing_l)
                .clickable(enabled = enabled && state.list.isNotEmpty()) { menuOpen = true },
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            // When collapsed, the row holds only the dot, centred; when expanded, it is
            // left-aligned with the name and arrow.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.spacing_s_plus, vertical = Dimens.spacing_s_plus),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = if (isExpanded) Arrangement.Start else Arrangement.Center,
            ) {
                WorkspaceDot(color = active?.color, name = active?.name)
                if (isExpanded) {
                    Spacer(Modifier.width(Dimens.spacing_s_plus))
                    // The weight lets the name take the leftover width and ellipsize, which keeps
                    // the arrow pinned at the end.
                    Text(
                        text = active?.name ?: stringResource(Res.string.workspace_selector_label),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha),
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(
                        Icons.Default.KeyboardArrowDown,
                        contentDescription = stringResource(Res.string.cd_workspace_selector),
                        modifier = Modifier.size(Dimens.icon_size_medium),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = contentAlpha),
                    )
                }
            }
        }
        // Every menu action sets menuOpen to false itself, and dismissing by tapping outside does
        // the same.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // One row per workspace, in list order, with the row's own colour dot as its leading
            // icon.
            state.list.forEach { w: WorkspaceDto ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = w.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    onClick = {
                        vm.dispatch(WorkspacesIntent.SetActive(w.id))
                        menuOpen = false
                    },
                    leadingIcon = { WorkspaceDot(color = w.color, name = w.name) },
                    trailingIcon = if (w.id == state.activeId) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else null,
                )
            }
            // The divider separates workspace rows from the fixed action rows and is skipped when
            // there are no workspace rows above it.
            if (state.list.isNotEmpty()) {
                HorizontalDivider()
            }
            // The menu closes before the callback runs, so any UI the callback opens does not sit
            // under an open menu.
            DropdownMenuItem(
                text = { Text("New workspace…") },
                onClick = {
                    menuOpen = false
                    onRequestCreate()
                },
                leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
            )
            DropdownMenuItem(
                text = { Text("Manage workspaces") },
                onClick = {
                    menuOpen = false
                    onOpenManager()
                },
                leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
            )
        }
    }
}

/**
 * Round workspace marker filled with the workspace's hex [color]. When the
 * color is missing or unparsable, the disc falls back to the secondary
 * container color and shows the first letter of [name].
 */
@Composable
fun WorkspaceDot(color: String?, name: String?, size: Dp = Dimens.icon_size_medium) {
    // A null colour skips parsing entirely. Non-hex characters make parseHex throw; runCatching
    // turns that into null, so "#ZZZZZZ" gets the fallback disc.
    val parsedColor = color?.let { runCatching { Color(parseHex(it)) }.getOrNull() }
    val fallback = MaterialTheme.colorScheme.secondaryContainer
    val background = parsedColor ?: fallback
    // A null or empty name yields an empty initial, which leaves the fallback disc blank.
    val initial = name?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // The letter appears only on the fallback background, so a parsed colour is never covered
        // by text.
        if (parsedColor == null && initial.isNotEmpty()) {
            Text(
                initial,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Exercises the parsed-colour path: "#7C4DFF" parses to an opaque colour, so no letter is drawn.
 */
@Preview
@Composable
private fun WorkspaceDotColoredPreview() {
    GarvozoTheme {
        WorkspaceDot(color = "#7C4DFF", name = "Personal")
    }
}

/**
 * Exercises the fallback path: a null colour gives the secondary container disc with the letter
 * "I".
 */
@Preview
@Composable
private fun WorkspaceDotFallbackPreview() {
    GarvozoTheme {
        WorkspaceDot(color = null, name = "Inbox")
    }
}

/**
 * Parse a `#rrggbb` or `#aarrggbb` hex string (the `#` is optional) to an
 * ARGB-packed Long for `Color(...)`. Six-digit values get an opaque alpha;
 * any other length yields opaque black. The one colour parser of the workspace views.
 */
internal fun parseHex(hex: String): Long {
    // Surrounding whitespace and one leading "#" are removed first, so " #7C4DFF " and "7C4DFF"
    // parse alike.
    val cleaned = hex.trim().removePrefix("#")
    // Only the digit count picks the branch; for example "7C4DFF" becomes "FF7C4DFF", which is
    // 0xFF7C4DFF, and "80112233" keeps its own alpha of 0x80.
    val argb = when (cleaned.length) {
        6 -> "FF$cleaned"
        8 -> cleaned
        else -> "FF000000"
    }
    // Radix-16 parsing into a Long holds all eight digits without sign overflow, and non-hex
    // characters throw NumberFormatException for the caller to handle.
    return argb.toLong(16)
}
