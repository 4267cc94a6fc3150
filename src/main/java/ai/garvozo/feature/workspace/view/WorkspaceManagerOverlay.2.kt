package ai.garvozo.feature.workspace.view

import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Curated palette for workspace tints (monochrome base + a few accents). */
internal val WorkspacePalette: List<String> = listOf(
  "#A1A1AA", "#E4E4E7", "#3B82F6", "#22C55E", "#EF4444",
  "#F59E0B", "#A855F7", "#EC4899", "#14B8A6", "#F97316",
)

/** Parses a "#RRGGBB" hex to an opaque ARGB color value. */
private fun parseHex(hex: String): Long {
  val clean = hex.removePrefix("#")
  // Setting the top byte makes every palette color fully opaque, so "#3B82F6" becomes 0xFF3B82F6.
  // The input must be exactly six hex digits, since any longer value would overwrite the alpha
  // byte.
  return 0xFF000000 or clean.toLong(16)
}

/**
 * The color swatch row: a "none" chip plus the palette, with the
 * selected one marked by a check.
 */
@Composable
private fun ColorPickerRow(
  selected: String?,
  onSelect: (String?) -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s),
    verticalAlignment = Alignment.Top,
  ) {
    // "none" swatch
    Box(
      modifier = Modifier
        .size(28.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
        .clickable { onSelect(null) },
      contentAlignment = Alignment.Center,
    ) {
      // A null selection means "none", so only this chip shows the check.
      if (selected == null) {
        Icon(Icons.Default.Check, null, Modifier.size(Dimens.icon_size_medium), tint = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
    // Swatches follow palette order, after the "none" chip.
    WorkspacePalette.forEach { hex ->
      Box(
        modifier = Modifier
          .size(28.dp)
          .clip(CircleShape)
          .background(Color(parseHex(hex)))
          .clickable { onSelect(hex) },
        contentAlignment = Alignment.Center,
      ) {
        // This is exact string equality, so a stored value that differs only in letter case
        // matches no swatch and no check is shown.
        if (selected == hex) {
          Icon(Icons.Default.Check, null, Modifier.size(Dimens.icon_size_medium), tint = MaterialTheme.colorScheme.onPrimary)
        }
      }
    }
  }
}
