/*
 * Holds ready-made composable lambdas for the transcription details UI: the diarization disclaimer
 * tooltip, info, edit and scroll-down icons, save and cancel labels, the edit-speaker dialog
 * title, and a sample edit-speaker dialog. Each one is a val built once with the object, so
 * callers pass the same lambda instance instead of creating a new one on every use.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_cancel
import garvozo.composeapp.generated.resources.action_save
import garvozo.composeapp.generated.resources.action_scroll_to_bottom
import garvozo.composeapp.generated.resources.dialog_edit_speaker_title
import garvozo.composeapp.generated.resources.transcription_diarization_disclaimer
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by the transcription details screen.
object ComposableSingletonsTranscriptionDetailsContentKt {
    internal val lambda1534907123: @Composable () -> Unit = { Text(text = stringResource(Res.string.transcription_diarization_disclaimer)) }

    /**
     * Reuses the disclaimer text lambda above as the tooltip content, so changing that string
     * changes the tooltip too.
     */
    internal val lambda2004307167: @Composable TooltipScope.() -> Unit = @Composable { PlainTooltip(content = lambda1534907123) }

    internal val lambda1561352713: @Composable () -> Unit = @Composable {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(imageVector = Icons.Default.Info, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val lambda3761453: @Composable () -> Unit = @Composable {
        // Smaller and drawn at 60% of the onSurfaceVariant alpha, so it looks more muted than the
        // info icon.
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(Dimens.icon_size_small),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        )
    }

    internal val lambda295302761: @Composable () -> Unit = @Composable {
        // This is the only icon here with a content description, so screen readers announce it as
        // the scroll-to-bottom action.
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = stringResource(Res.string.action_scroll_to_bottom),
        )
    }

    /**
     * The RowScope receiver lets these labels fill Row-based content slots.
     */
    internal val lambda2109343043: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource(Res.string.action_save)) }

    internal val lambda1186175617: @Composable RowScope.() -> Unit = @Composable { Text(text = stringResource(Res.string.action_cancel)) }

    internal val lambda1879896860: @Composable () -> Unit = @Composable { Text(text = stringResource(Res.string.dialog_edit_speaker_title)) }

    /**
     * Shows the dialog with a fixed sample name, speaker id 0 and empty callbacks, so confirming
     * or dismissing it has no effect.
     */
    internal val lambda1440812577: @Composable () -> Unit = @Composable {
        EditSpeakerNameDialog(
            initialName = "Maria",
            speakerId = 0,
            onConfirm = {},
            onDismiss = {},
        )
    }
}
