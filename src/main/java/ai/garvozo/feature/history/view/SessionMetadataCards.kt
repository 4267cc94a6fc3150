/*
 * Small building blocks for the session detail tabs. They are a label-over-value card, a card
 * whose chips wrap onto new lines, the chip itself, and a formatter that turns an upper-snake
 * summary type into sentence case. Two icon getters forward to
 * ComposableSingletonsSessionDetailScreenKt. The cards take their padding from Dimens and their
 * colors from the Material theme or from the caller.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** A small card with a label over its value (language, type, sentiment...). */
@Composable
fun MetadataInfoCard(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Card so that a Row can share out width by weight, as
    // SummaryTab does; only the container color is set here.
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.padding(Dimens.spacing_s_plus_extra)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A card with a label and a wrapping row of chips (tags, people, blockers...). */
@Composable
fun MetadataChipCard(label: String, chips: List<String>, containerColor: Color, contentColor: Color) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = containerColor, contentColor = contentColor)) {
        Column(Modifier.padding(Dimens.spacing_s_plus_extra), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
            Text(label, style = MaterialTheme.typography.labelSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_xs), verticalArrangement = Arrangement.spacedBy(Dimens.spacing_xs)) {
                // An empty list still draws the card with its label and no chips, so callers check
                // isNotEmpty first.
                chips.forEach { MetadataChip(it) }
            }
        }
    }
}

@Composable
fun MetadataChip(text: String) {
    // The chip is the theme surface color at 60% alpha, so it takes on a tint from whatever card
    // color lies beneath it.
    Surface(shape = RoundedCornerShape(Dimens.spacing_s), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f)) {
        Text(text, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = Dimens.spacing_s, vertical = Dimens.spacing_xxs))
    }
}

/** The summary's type as shown: "TRANSCRIPT_ONLY" reads "Transcript only"; none gives "—". */
@Composable
fun summaryTypeDisplayName(type: String?): String =
    type?.takeIf { it.isNotBlank() }?.lowercase()?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "—"

/**
 * Only forwards to backIcon() of ComposableSingletonsSessionDetailScreenKt, so the icon drawn is
 * defined there; exportIcon below forwards in the same way.
 */
@Composable
internal fun closeIcon() = ComposableSingletonsSessionDetailScreenKt.backIcon()

@Composable
internal fun exportIcon() = ComposableSingletonsSessionDetailScreenKt.exportIcon()
