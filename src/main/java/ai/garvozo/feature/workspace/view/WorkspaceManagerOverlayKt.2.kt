package ai.garvozo.feature.workspace.view

import ai.garvozo.WorkspaceDto
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ─── Palette ───────────────────────────────────────────────────────────────────

/** Swatch colours offered by the workspace colour picker, as hex strings. */
val WorkspacePalette: List<String> = emptyList()

// ─── WorkspaceColorPickerItems ──────────────────────────────────────────────────
// Disabled header item followed by a row of colour swatches shown inside the dropdown menu.

@Composable
private fun WorkspaceColorPickerItems(
    onUpdateColor: (String) -> Unit,
    colorPickerOpen: MutableState<Boolean>,
    dropdownScope: ColumnScope,
) {
    // Disabled with a no-op click, so the header row cannot be selected.
    DropdownMenuItem(
        text = {},
        enabled = false,
        onClick = {},
    )
    Row(
        modifier = Modifier.padding(Dimens.spacing_s),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        for (hex in WorkspacePalette) {
            // Picking a swatch applies the colour and closes the picker.
            val onClick = remember(onUpdateColor, hex, colorPickerOpen) {
                {
                    onUpdateColor(hex)
                    setColorPickerOpen(colorPickerOpen, false)
                }
            }
            Box(
                modifier = Modifier
                    .padding(Dimens.spacing_xs)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(Color(parseHex(hex)))
                    .clickable(onClick = onClick),
            )
        }
    }
}

private fun onRenameDone(
    onRename: (String) -> Unit,
    draftName: MutableState<String>,
    editing: MutableState<Boolean>,
    keyboardScope: KeyboardActionScope,
) {
    // A blank or whitespace-only draft is ignored, so editing stays open until a non-blank name is
    // entered. The name is passed on untrimmed.
    if (draftName(draftName).isNotBlank()) {
        onRename(draftName(draftName))
        setEditing(editing, false)
    }
}

private fun onDraftChange(
    draftName: MutableState<String>,
    text: String,
) {
    // Stores the raw text with no trimming. Blankness is only checked when the rename is
    // confirmed.
    setDraftName(draftName, text)
}

private fun renameConfirm(
    onRename: (String) -> Unit,
    draftName: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    // Same rule as the keyboard Done action: blank drafts neither rename nor leave edit mode.
    if (draftName(draftName).isNotBlank()) {
        onRename(draftName(draftName))
        setEditing(editing, false)
    }
}

private fun resetDraftName(
    workspace: WorkspaceDto,
    draftName: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    // Discards the draft by restoring the workspace's current name, so the next edit starts from
    // the saved name.
    setDraftName(draftName, workspace.name)
    setEditing(editing, false)
}

/**
 * These helpers read and write the state's value directly, so reads made during composition are
 * still tracked for recomposition.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun isEditing(
    editing: MutableState<Boolean>,
): Boolean = editing.value

@Suppress("NOTHING_TO_INLINE")
private inline fun setEditing(
    editing: MutableState<Boolean>,
    value: Boolean,
): Unit {
    editing.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun draftName(
    draftName: MutableState<String>,
): String = draftName.value

@Suppress("NOTHING_TO_INLINE")
private inline fun setDraftName(
    draftName: MutableState<String>,
    value: String,
): Unit {
    draftName.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun isColorPickerOpen(
    colorPickerOpen: MutableState<Boolean>,
): Boolean = colorPickerOpen.value

@Suppress("NOTHING_TO_INLINE")
private inline fun setColorPickerOpen(
    colorPickerOpen: MutableState<Boolean>,
    value: Boolean,
): Unit {
    colorPickerOpen.value = value
}
