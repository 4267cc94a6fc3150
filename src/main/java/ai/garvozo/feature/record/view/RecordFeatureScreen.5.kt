/*
 * Renders one padded horizontal row that pairs a primary-tinted icon for the audio source with a
 * dimmed small-text caption joining the source label and the device summary with a middle dot. The
 * icon has no content description, so accessibility services rely on the caption text alone.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// Row that displays the selected audio source icon alongside a summary line
// of the source and device details.
@Composable
private fun AudioSourceRow(
    audioSourceIcon: ImageVector,
    selectedAudioSourceDisplay: String?,
    deviceSummary: String?
) {
    // Vertical centering keeps the medium-sized icon aligned with the shorter bodySmall text line,
    // and Arrangement.Start packs both children at the leading edge.
    Row(
        modifier =
            Modifier.padding(
                horizontal = Dimens.spacing_m,
                vertical = Dimens.spacing_s
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Audio source icon
        Icon(
            imageVector = audioSourceIcon,
            contentDescription = null,
            modifier = Modifier.size(Dimens.icon_size_medium),
            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
        )

        // The fixed spacing_s gap separates icon and caption, matching the row's vertical padding.
        Spacer(modifier = Modifier.width(Dimens.spacing_s))

        // Audio source display text
        Text(
            text = "$selectedAudioSourceDisplay · $deviceSummary",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
