/*
 * Renders one partial-summary entry of a lazy list as a timeline row, with a marker column on the
 * left and a card on the right. The summary text and key topic have their speaker tags rewritten
 * using the record state's speaker overrides and a default format before the card content is
 * built.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.feature.history.data.PartialSummaryDto
import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.CardSurface
import ai.garvozo.ui.theme.PrimaryAccent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class SummaryItemContent(
    private val items: List<*>,
    private val state: RecordState,
    private val speakerDefaultFmt: String,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The caller must only pass indices whose element is a PartialSummaryDto, since the
        // unchecked cast throws for any other type.
        val summary = items[index] as PartialSummaryDto
        val cleanSummary = replaceSpeakerTags(summary.summary, state.speakerOverrides, speakerDefaultFmt)
        // A null key topic stays null and skips tag replacement.
        val cleanKeyTopic = summary.keyTopic?.let { replaceSpeakerTags(it, state.speakerOverrides, speakerDefaultFmt) }

        // Minimum intrinsic height sizes the row to its tallest child, the card, so the marker
        // column's fillMaxHeight can stretch to match it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Timeline marker: a dot followed by a faded connecting line
            Column(
                modifier = Modifier.width(20.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(PrimaryAccent)
                )
                // Weight 1 gives the connecting line all the column height left after the 8dp dot,
                // so the line grows with the card's height.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .weight(1f)
                        .background(PrimaryAccent.copy(alpha = 0.2f))
                )
            }

            Spacer(Modifier.width(Dimens.spacing_s))

            // Weight 1 lets the card take the row width left after the 20dp marker column and the
            // spacer.
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(Dimens.corner_radius_medium),
                color = CardSurface,
            ) {
                // Receives both the cleaned strings and the original DTO.
                TranscriptionDetailsContentLambda(cleanSummary, summary, cleanKeyTopic)()
            }
        }
    }
}
