/*
 * Shows a full-width card after a recording was finalized without the user stopping it. The card
 * has a title line with the run time as minutes and seconds, a second line with the reason text,
 * and a close button. The reason codes in AutoFinalizeReason are plain strings, while the banner
 * takes the reason as an already resolved string resource, defaulting to the unknown-reason text.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.record_auto_finalized_notif_title
import garvozo.composeapp.generated.resources.record_auto_finalized_reason_unknown
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Reasons the server gives when it finalizes a recording by itself. */
object AutoFinalizeReason {
    const val PAYLOAD_SIZE_LIMIT = "PAYLOAD_SIZE_LIMIT"
    const val MAX_DURATION_LIMIT = "MAX_DURATION_LIMIT"
    const val QUOTA_EXHAUSTED = "QUOTA_EXHAUSTED"
}

/**
 * Dismissable card telling that the last recording was finalized automatically, why, and how long
 * it ran.
 */
@Composable
fun AutoFinalizedBanner(
    durationSeconds: Long,
    onDismiss: () -> Unit,
    reason: StringResource = Res.string.record_auto_finalized_reason_unknown,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(modifier = Modifier.padding(Dimens.spacing_m), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Minutes are not wrapped into hours and seconds are zero-padded: 125 s shows as
                // 2:05, and 3725 s as 62:05.
                Text(
                    text = stringResource(Res.string.record_auto_finalized_notif_title) +
                        " · %d:%02d".format(durationSeconds / 60, durationSeconds % 60),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = stringResource(reason),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The button's only effect is calling onDismiss, so the banner stays until the caller
            // drops it from composition.
            IconButton(onClick = onDismiss, content = AutoFinalizedBannerCloseIcon)
        }
    }
}
