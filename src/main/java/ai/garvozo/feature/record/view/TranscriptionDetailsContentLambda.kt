/*
 * Renders one partial summary as a card body: a header row, then the summary text below it. The
 * header's left column shows the audio time range from formatTimeRange and, when
 * formatWallClockTime returns a value for the creation time, a dimmer wall-clock line. A tinted
 * topic badge is added to the right of the header only when a topic is present. The caller passes
 * in the summary text and topic already processed, while the timing fields come from the summary
 * object.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.history.view.formatWallClockTime
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * An instance is created with its inputs and then called like a function from composition through
 * invoke.
 */
class TranscriptionDetailsContentLambda(
    private val processedSummary: String,
    private val summary: PartialSummaryDto,
    private val processedTopic: String?
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(Dimens.spacing_s_plus_extra)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Wall-clock timestamp may be absent
                    val localTimestamp = formatWallClockTime(summary.createdAt)
                    // Built from the summary's start and end audio positions, so it always shows,
                    // unlike the wall-clock line.
                    val rangeLabel = formatTimeRange(
                        summary.startAudioTimeMs,
                        summary.endAudioTimeMs,
                    )
                    // Time range
                    Text(
                        text = rangeLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )

                    // Wall-clock time
                    localTimestamp?.let {
                        // Drawn at 70% of the range label's colour alpha, so it reads as
                        // secondary.
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // The weight lets the badge take the row width left over after the time column;
                // without a topic the row holds only that column.
                processedTopic?.let { topic ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(Dimens.corner_radius_medium),
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                    ) {
                        TranscriptionDetailsTopic(topic = topic)
                    }
                }
            }

            Spacer(modifier = Modifier.height(Dimens.spacing_xs))

            // Summary content
            Text(
                text = processedSummary,
                style = MaterialTheme.typography.bodySmall,
                lineHeight = MaterialTheme.typography.bodySmall.lineHeight * 1.3
            )
        }
    }
}

/** The partial summary's key topic, inside its tinted badge. */
@Composable
private fun TranscriptionDetailsTopic(topic: String) {
    // The text uses onPrimaryContainer, which pairs with the primaryContainer tint of the Surface
    // that wraps it.
    Text(
        text = topic,
        modifier = Modifier.padding(horizontal = Dimens.spacing_s, vertical = Dimens.spacing_xs),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}
