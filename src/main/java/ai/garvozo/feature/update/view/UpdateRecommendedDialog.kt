/*
 * Shows a modal prompt to install a strongly recommended update. Confirming calls onUpdate, while
 * the "later" button and any outside dismissal both call onPostpone. The body fills the latest
 * version into a localized message and, when localized release notes exist, renders them as
 * Markdown under a label. The dialog holds no state, so the caller decides when to stop composing
 * it after either callback.
 */
package ai.garvozo.feature.update.view

import ai.garvozo.feature.documents.view.MarkdownViewer
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.update.UpdateStatus
import ai.garvozo.update.localizedReleaseNotes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_action_later
import garvozo.composeapp.generated.resources.app_action_update
import garvozo.composeapp.generated.resources.update_dialog_recommended_message
import garvozo.composeapp.generated.resources.update_dialog_recommended_title
import garvozo.composeapp.generated.resources.update_release_notes_label
import org.jetbrains.compose.resources.stringResource

@Composable
fun UpdateRecommendedDialog(
    status: UpdateStatus.StronglyRecommended,
    onUpdate: () -> Unit,
    onPostpone: () -> Unit,
) {
    // Routing onDismissRequest to onPostpone makes a back press or an outside tap act the same as
    // pressing "later".
    AlertDialog(
        onDismissRequest = onPostpone,
        confirmButton = {
            TextButton(onClick = onUpdate) { Text(text = stringResource(Res.string.app_action_update)) }
        },
        dismissButton = {
            TextButton(onClick = onPostpone) { Text(text = stringResource(Res.string.app_action_later)) }
        },
        title = {
            Text(text = stringResource(Res.string.update_dialog_recommended_title))
        },
        text = {
            Column(modifier = Modifier.heightIn(max = 420.dp)) {
                // String.format puts status.latest.version into the localized message's
                // placeholder.
                Text(
                    text = stringResource(Res.string.update_dialog_recommended_message).format(status.latest.version),
                    style = MaterialTheme.typography.bodyMedium,
                )
                val notes = localizedReleaseNotes(status.latest)
                // Null or blank notes skip the whole section, including spacers and label, so no
                // empty heading appears.
                if (!notes.isNullOrBlank()) {
                    Spacer(Modifier.height(Dimens.spacing_m))
                    Text(
                        text = stringResource(Res.string.update_release_notes_label),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(Dimens.spacing_xs))
                    // The notes are capped at 280dp inside the column's 420dp cap, which leaves
                    // room for the message and label above.
                    MarkdownViewer(
                        notes,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
                    )
                }
            }
        },
    )
}
