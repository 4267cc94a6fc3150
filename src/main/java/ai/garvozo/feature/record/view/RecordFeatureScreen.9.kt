/*
 * Draws the credits bar as a TooltipBox centered in a full-size row. The anchor shows the credits
 * content, and a plain tooltip shows the header texts. Each argument is passed through unchanged
 * to one of two helpers, and only isUnlimited goes to both.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Content of the unified credits bar: a centered row holding the credits label,
// which shows a tooltip above it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UnifiedCreditsBarContent(
    isUnlimited: Boolean,
    tooltipHeader: String,
    tooltipRealtime: String,
    tooltipBatch: String,
    tooltipDocs: String,
    unlimitedStr: String,
    available: Int,
    valueColor: Long,
    labelStr: String,
) {
    // fillMaxSize stretches the row over the whole bar, so the centered arrangement and alignment
    // put the anchor in its middle, with horizontal padding at the edges.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Dimens.spacing_xl),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // rememberTooltipState keeps whether the tooltip is shown across recompositions.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
            tooltip = {
                PlainTooltip {
                    // The tooltip gets only the four text strings and isUnlimited, not the count
                    // or color.
                    UnifiedCreditsBarTooltipHeader(
                        isUnlimited = isUnlimited,
                        tooltipHeader = tooltipHeader,
                        tooltipRealtime = tooltipRealtime,
                        tooltipBatch = tooltipBatch,
                        tooltipDocs = tooltipDocs,
                    )
                }
            },
            state = rememberTooltipState(),
        ) {
            // The anchor gets the available count, the valueColor Long and the strings as given.
            UnifiedCreditsBarTooltipContent(
                isUnlimited = isUnlimited,
                unlimitedStr = unlimitedStr,
                available = available,
                valueColor = valueColor,
                labelStr = labelStr,
            )
        }
    }
}
