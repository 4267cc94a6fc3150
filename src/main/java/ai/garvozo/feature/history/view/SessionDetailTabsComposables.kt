/*
 * Builds the small private composables used on the session detail screens. Each icon or label
 * reads its text from the generated `Res` string table through `stringResource`, so the text
 * follows the current locale when the composable recomposes. The three metadata composables at the
 * end wrap `MetadataInfoCard`, `MetadataChipCard` and `MetadataChip` in padded layouts with fixed
 * sample values. No state is shared and no call order is required.
 */
package ai.garvozo.feature.history.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_scroll_to_bottom
import garvozo.composeapp.generated.resources.ai_tools_btn_new
import garvozo.composeapp.generated.resources.ai_tools_btn_delete
import garvozo.composeapp.generated.resources.ai_tools_custom_dialog_cancel
import garvozo.composeapp.generated.resources.ai_tools_confirm_delete_title
import garvozo.composeapp.generated.resources.ai_tools_confirm_delete_body
import garvozo.composeapp.generated.resources.cd_save
import garvozo.composeapp.generated.resources.ai_tools_btn_edit
import garvozo.composeapp.generated.resources.ai_tools_btn_copy
import garvozo.composeapp.generated.resources.ai_tools_btn_share
import garvozo.composeapp.generated.resources.ai_tools_export_pdf
import garvozo.composeapp.generated.resources.ai_tools_export_md

import org.jetbrains.compose.resources.stringResource

@Composable
private fun ScrollToBottomIcon() {
    Icon(
        Icons.Filled.KeyboardArrowDown,
        contentDescription = stringResource(Res.string.action_scroll_to_bottom)
    )
}

/**
 * The `RowScope` receiver means this can only be called inside row-scoped content, such as a
 * button's content lambda. The body does not use the receiver.
 */
@Composable
private fun RowScope.NewButtonLabel() { Text(stringResource(Res.string.ai_tools_btn_new)) }

@Composable
private fun BackIcon() {
    // A null content description makes accessibility services treat the arrow as decorative, so
    // whatever clickable wraps it must supply its own label.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        null
    )
}

/**
 * Shows the same text as `NewButtonLabel` but has no `RowScope` receiver, so it can be called from
 * any composable context.
 */
@Composable
private fun NewButtonLabelAlt() { Text(stringResource(Res.string.ai_tools_btn_new)) }

@Composable
private fun AddIcon() { Icon(Icons.Filled.Add, null) }

@Composable
private fun RowScope.DeleteButtonLabel() {
    // The theme's error color marks this as a destructive action, and the color follows theme
    // changes on recomposition.
    Text(
        stringResource(Res.string.ai_tools_btn_delete),
        color = MaterialTheme.colorScheme.error
    )
}

@Composable
private fun RowScope.CancelButtonLabel() { Text(stringResource(Res.string.ai_tools_custom_dialog_cancel)) }

@Composable
private fun ConfirmDeleteTitle() { Text(stringResource(Res.string.ai_tools_confirm_delete_title)) }

@Composable
private fun ConfirmDeleteBody() { Text(stringResource(Res.string.ai_tools_confirm_delete_body)) }

@Composable
private fun BackIconAlt() {
    // Same decorative back arrow as `BackIcon`, with no content description.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        null
    )
}

/**
 * The Check glyph is announced with the save string instead of a generic description.
 */
@Composable
private fun SaveIcon() { Icon(Icons.Filled.Check, stringResource(Res.string.cd_save)) }

@Composable
private fun EditIcon() {
    Icon(
        Icons.Filled.Edit,
        contentDescription = stringResource(Res.string.ai_tools_btn_edit)
    )
}

@Composable
private fun CopyIcon() {
    Icon(
        Icons.Filled.ContentCopy,
        contentDescription = stringResource(Res.string.ai_tools_btn_copy)
    )
}

@Composable
private fun ShareIcon() {
    Icon(
        Icons.Filled.FileDownload,
        contentDescription = stringResource(Res.string.ai_tools_btn_share)
    )
}

@Composable
private fun ExportPdfLabel() {
    Text(stringResource(Res.string.ai_tools_export_pdf))
}

@Composable
private fun ExportMdLabel() {
    Text(stringResource(Res.string.ai_tools_export_md))
}

@Composable
private fun DeleteIcon() {
    // The error tint matches `DeleteButtonLabel`, so the icon and text forms of delete look alike.
    Icon(
        Icons.Filled.Delete,
        contentDescription = stringResource(Res.string.ai_tools_btn_delete),
        tint = MaterialTheme.colorScheme.error
    )
}

@Composable
private fun MetadataRow() {
    // `Modifier.weight` in the cards below resolves because the `Row` content lambda is a
    // `RowScope`.
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both cards have weight 1f, so they split the width left after padding and the 8dp gap
        // equally. For example, a 400dp row gives 400 − 32 − 8 = 360dp, which is 180dp per card.
        MetadataInfoCard("Idioma", "Português (BR)", modifier = Modifier.weight(1f))
        MetadataInfoCard("Tipo", "Reunião", modifier = Modifier.weight(1f))
    }
}

@Composable
private fun MetadataTagsCard() {
    Box(
        modifier = Modifier.padding(16.dp).width(420.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        MetadataChipCard(
            label = "Tags",
            chips = listOf("roadmap", "Q2", "milestones", "alignment"),
            containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.3f),
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

@Composable
private fun RoadmapChip() {
    // The single chip gets the same 16dp inset as the other metadata composables.
    Box(modifier = Modifier.padding(16.dp)) {
        MetadataChip("roadmap")
    }
}
