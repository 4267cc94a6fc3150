/*
 * Renders a themed Material 3 alert dialog whose icon and tint follow a dialog type, with an
 * optional dismiss button and an optional "don't show again" checkbox row. The checkbox state is
 * not held here: the caller passes dontShowAgainChecked and gets each toggle through
 * onDontShowAgainChange, so it must feed the new value back for the box to change. Three private
 * previews show the error, info and warning variants inside GarvozoTheme.
 */
package ai.garvozo.ui.components

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.dialog_dont_show_again
import garvozo.composeapp.generated.resources.dialog_ok
import org.jetbrains.compose.resources.stringResource

/**
 * Picks the dialog's icon and its tint; Default shows no icon unless a custom one is given.
 */
enum class GarvozoDialogType {
    Error,
    Warning,
    Info,
    Default
}

/**
 * Both a dismiss request from outside the dialog and the dismiss button call onDismiss, so the
 * caller cannot tell them apart, while onConfirm runs only from the confirm button. Nothing here
 * hides the dialog, so callers must stop composing it from these callbacks.
 */
@Composable
fun GarvozoAlertDialog(
    title: String,
    message: String,
    type: GarvozoDialogType = GarvozoDialogType.Default,
    customIcon: ImageVector? = null,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String? = null,
    dismissText: String? = null,
    showDontShowAgain: Boolean = false,
    dontShowAgainChecked: Boolean = false,
    onDontShowAgainChange: (Boolean) -> Unit = {}
) {
    // customIcon takes priority over the type's icon, so a Default dialog given a custom icon
    // still shows one.
    val icon = customIcon ?: when (type) {
        GarvozoDialogType.Error -> Icons.Default.Error
        GarvozoDialogType.Warning -> Icons.Default.Warning
        GarvozoDialogType.Info -> Icons.Default.Info
        GarvozoDialogType.Default -> null
    }
    // Tint is chosen from the type alone, even when customIcon is set; for example, a custom icon
    // on a Default dialog is tinted primary.
    val iconTint = when (type) {
        GarvozoDialogType.Error -> MaterialTheme.colorScheme.error
        GarvozoDialogType.Warning -> MaterialTheme.colorScheme.tertiary
        GarvozoDialogType.Info -> MaterialTheme.colorScheme.secondary
        GarvozoDialogType.Default -> MaterialTheme.colorScheme.primary
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm) {
                // When confirmText is null, the button shows the localized OK string.
                Text(confirmText ?: stringResource(Res.string.dialog_ok))
            }
        },
        dismissButton = if (dismissText != null) {
            { TextButton(onClick = onDismiss) { Text(dismissText) } }
        } else null,
        icon = if (icon != null) {
            {
                // With a null contentDescription, accessibility services skip the icon, so the
                // title must carry the meaning.
                Icon(icon, contentDescription = null, modifier = Modifier.size(Dimens.size_xl), tint = iconTint)
            }
        } else null,
        title = {
            Text(
                text = title, style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Column {
                Text(
                    text = message, style = MaterialTheme.typography.bodyMedium
                )

                // The row appears only when showDontShowAgain is true; otherwise
                // dontShowAgainChecked has no effect.
                if (showDontShowAgain) {
                    Spacer(modifier = Modifier.height(Dimens.spacing_m))
                    // A click anywhere on the row, including the label, reports the negation of
                    // the current value, so false becomes true. The checkbox reports its own new
                    // value through the same callback, so both paths send the same value.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDontShowAgainChange(!dontShowAgainChecked) }
                    ) {
                        Checkbox(
                            checked = dontShowAgainChecked,
                            onCheckedChange = onDontShowAgainChange
                        )
                        Text(
                            stringResource(Res.string.dialog_dont_show_again),
                            modifier = Modifier.padding(start = Dimens.spacing_xs),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    )
}

/**
 * Shows the default OK button and no dismiss button, because neither confirmText nor dismissText
 * is given.
 */
@Preview
@Composable
private fun GarvozoAlertDialogErrorPreview() {
    GarvozoTheme {
        GarvozoAlertDialog(
            title = "Connection Error",
            message = "Could not establish WebSocket connection.",
            type = GarvozoDialogType.Error,
            onDismiss = {},
            onConfirm = {}
        )
    }
}

@Preview
@Composable
private fun GarvozoAlertDialogInfoPreview() {
    GarvozoTheme {
        GarvozoAlertDialog(
            title = "Information",
            message = "Your settings have been saved.",
            type = GarvozoDialogType.Info,
            onDismiss = {},
            onConfirm = {}
        )
    }
}

/**
 * dontShowAgainChecked stays false and the change callback is the default no-op, so the checkbox
 * in this preview never toggles.
 */
@Preview
@Composable
private fun GarvozoAlertDialogWithDontShowAgainPreview() {
    GarvozoTheme {
        GarvozoAlertDialog(
            title = "Reminder",
            message = "You have unsaved changes.",
            type = GarvozoDialogType.Warning,
            showDontShowAgain = true,
            onDismiss = {},
            onConfirm = {}
        )
    }
}
