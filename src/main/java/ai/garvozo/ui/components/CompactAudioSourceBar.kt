/*
 * Draws a rounded, semi-transparent bar whose always-visible chip shows an audio source icon, a
 * label joined to a device summary, and an expand or collapse chevron. Tapping the chip only calls
 * onToggleExpand, so the caller owns isExpanded and must flip it for anything to change. When
 * isExpanded is true, the caller's expandedContent slides in below the chip and the corners switch
 * from a pill shape to a fixed radius. Two previews render each state with no-op callbacks.
 */
package ai.garvozo.ui.components

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Stateless: the bar only reads isExpanded, so every toggle goes through onToggleExpand and the
 * caller's recomposition.
 */
@Composable
fun CompactAudioSourceBar(
    sourceLabel: String,
    sourceIcon: ImageVector,
    deviceSummary: String,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    modifier: Modifier = Modifier,
    expandedContent: @Composable ColumnScope.() -> Unit
) {
    // The Int overload of RoundedCornerShape takes a percentage, so 50 turns the collapsed chip
    // into a pill. The expanded panel is taller and uses a 16dp radius instead.
    val shape = if (isExpanded) RoundedCornerShape(16.dp) else RoundedCornerShape(50)

    // The container colour is kept at 60% opacity, so whatever sits behind the bar stays partly
    // visible.
    Surface(
        modifier = modifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.6f),
    ) {
        // The chip comes first and the animated block second, so expanding grows the bar downward.
        // The chip's click lambda is remembered per onToggleExpand instance, so its wrapper is
        // rebuilt only when the caller passes a new callback.
        Column(verticalArrangement = Arrangement.Top) {
            // Compact chip — always visible
            Row(
                modifier = Modifier
                    .clickable(onClick = remember(onToggleExpand) { { onToggleExpand() } })
                    .padding(horizontal = Dimens.spacing_m, vertical = Dimens.spacing_s_plus),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, so it has no content description and the label text
                // carries the meaning.
                Icon(
                    imageVector = sourceIcon,
                    contentDescription = null,
                    modifier = Modifier.size(Dimens.icon_size_large),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(Dimens.spacing_s))
                // Label and summary are joined with a middle dot, so "Audio" and "Pixel 8" render
                // as "Audio · Pixel 8". An empty summary still leaves the trailing dot.
                Text(
                    text = sourceLabel + " \u00b7 " + deviceSummary,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(Dimens.spacing_s))
                // The chevron points up when expanded and down when collapsed.
                Icon(
                    imageVector = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Expanded content
            AnimatedVisibility(
                visible = isExpanded,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                // Top padding is left out here because the spacer below supplies the gap under the
                // chip.
                Column(
                    modifier = Modifier.padding(
                        start = Dimens.spacing_m,
                        end = Dimens.spacing_m,
                        bottom = Dimens.spacing_m
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(Dimens.spacing_xs))
                    // The caller's content runs in this inner ColumnScope, so it is centred
                    // horizontally.
                    expandedContent()
                }
            }
        }
    }
}

/**
 * The collapsed preview has a no-op toggle, so tapping it never expands.
 */
@Preview
@Composable
private fun CompactAudioSourceBarCollapsedPreview() {
    GarvozoTheme {
        // Collapsed state: show chip with icon · device · chevron
        ai.garvozo.ui.components.CompactAudioSourceBar(
            sourceLabel = "Audio",
            sourceIcon = Icons.Default.Mic,
            deviceSummary = "Pixel 8",
            isExpanded = false,
            onToggleExpand = {},
            expandedContent = {}
        )
    }
}

/**
 * The expanded preview passes empty expandedContent, so it shows only the chip, the 16dp shape and
 * the bottom padding.
 */
@Preview
@Composable
private fun CompactAudioSourceBarExpandedPreview() {
    GarvozoTheme {
        // Expanded state
        ai.garvozo.ui.components.CompactAudioSourceBar(
            sourceLabel = "Audio",
            sourceIcon = Icons.Default.Mic,
            deviceSummary = "Pixel 8",
            isExpanded = true,
            onToggleExpand = {},
            expandedContent = {}
        )
    }
}
