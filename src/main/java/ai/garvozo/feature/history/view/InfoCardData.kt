/*
 * Holds an icon, title and subtitle for one information card.
 */
package ai.garvozo.feature.history.view

import androidx.compose.ui.graphics.vector.ImageVector

private data class InfoCardData(
  val icon: ImageVector,
  val title: String,
  val subtitle: String,
)
