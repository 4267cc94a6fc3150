/*
 * Two private composables render a credit display: a tooltip listing the credit breakdown and a
 * row showing the count with its label. Both take an isUnlimited flag from the caller and render
 * less when it is true, and neither holds any state. All text arrives already prepared except the
 * header and label, which are uppercased here.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Locale

// Tooltip listing the credit breakdown; shown only when credits are limited.
@Composable
private fun TooltipScope.UnifiedCreditsTooltip(
    isUnlimited: Boolean,
    tooltipHeader: String,
    tooltipRealtime: String,
    tooltipBatch: String,
    tooltipDocs: String,
) {
    // Returning before PlainTooltip means nothing at all is emitted for unlimited credits, not
    // even an empty container.
    if (isUnlimited) return
    PlainTooltip(
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier.padding(Dimens.spacing_s),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing_xxs),
        ) {
            // Locale.ROOT makes uppercasing independent of the device language, so a Turkish
            // locale cannot turn "i" into a dotted "İ".
            Text(
                text = tooltipHeader.uppercase(Locale.ROOT),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.8.sp
            )
            // Column's spacedBy also adds a gap on each side of this Spacer, so the header sits
            // three spacing_xxs units above the first detail line, against one unit between the
            // detail lines.
            Spacer(modifier = Modifier.height(Dimens.spacing_xxs))
            // The three detail lines always appear in this fixed order and are shown exactly as
            // passed in.
            Text(
                text = tooltipRealtime,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = tooltipBatch,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = tooltipDocs,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Credit count followed by its label; the label is hidden when credits are unlimited.
@Composable
private fun UnifiedCreditsValueRow(
    isUnlimited: Boolean,
    unlimitedStr: String,
    totalAvailable: Int,
    contentColor: Color,
    labelStr: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_xs)) {
        // With totalAvailable = 42 this shows "42". When isUnlimited is true it shows unlimitedStr
        // and the count is ignored.
        Text(
            text = if (isUnlimited) unlimitedStr else "$totalAvailable",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = contentColor,
            letterSpacing = 1.sp
        )
        // The label only qualifies a number, so the unlimited case shows the single text on its
        // own.
        if (!isUnlimited) {
            Text(
                text = labelStr.uppercase(Locale.ROOT),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                letterSpacing = 1.sp
            )
        }
    }
}
