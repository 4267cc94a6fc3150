/*
 * Draws a pill-shaped row of text options: the option equal to selectedItem gets a filled
 * background, and options in lockedItems show a dimmed label followed by a small lock icon. The
 * component keeps no state of its own. It only reports taps through onItemSelected, so the caller
 * must pass a new selectedItem for the highlight to move. Two previews show a plain two-option bar
 * and a three-option bar with one locked entry.
 */
package ai.garvozo.ui.components

import ai.garvozo.ui.theme.Dimens
import ai.garvozo.ui.theme.GarvozoTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Options are matched to selectedItem and lockedItems by string equality. If selectedItem is not
 * in items, nothing is highlighted. Duplicate strings in items are each drawn, and all of them
 * highlight together.
 */
@Composable
fun SegmentedButton(
    items: List<String>,
    selectedItem: String,
    onItemSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    lockedItems: Set<String> = emptySet(),
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each option is a separate Box in the order given, so the row's width is the sum of
            // the labels plus their padding.
            items.forEach { item ->
                val selected = selectedItem == item
                val isLocked = lockedItems.contains(item)
                // Clipping comes before background and clickable, so both the fill and the touch
                // ripple follow the rounded shape. The padding comes last, so the padded area is
                // inside the tappable region.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .clickable(enabled = enabled) { onItemSelected(item) }
                        .padding(horizontal = Dimens.spacing_xl, vertical = Dimens.spacing_s_plus),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = item,
                            color = when {
                                // Selection is checked before the lock. For example, a selected
                                // locked option uses onPrimaryContainer rather than the dimmed
                                // color; the icon tint below follows the same rule.
                                selected -> MaterialTheme.colorScheme.onPrimaryContainer
                                isLocked -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The spacer is added only with the icon, so unlocked labels have no
                        // trailing gap.
                        if (isLocked) {
                            Spacer(Modifier.width(Dimens.spacing_xs))
                            Icon(
                                imageVector = Icons.Default.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(Dimens.icon_size_xs),
                                tint = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                                       else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Preview
@Composable
private fun SegmentedButtonPreview() {
    GarvozoTheme {
        SegmentedButton(
            items = listOf("Semana", "Mes"),
            selectedItem = "Mes",
            onItemSelected = {}
        )
    }
}

@Preview
@Composable
private fun SegmentedButtonWithLockedPreview() {
    GarvozoTheme {
        // "Año" is locked but not selected, so it appears with a dimmed label and a dimmed icon.
        SegmentedButton(
            items = listOf("Semana", "Mes", "Año"),
            selectedItem = "Mes",
            onItemSelected = {},
            lockedItems = setOf("Año")
        )
    }
}
