package ai.garvozo.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Extended typography styles that don't fit in the standard M3 Typography scale.
 *
 * Available via LocalExtendedTypography composition local.
 * Usage: LocalExtendedTypography.current.timerDisplay
 */
data class ExtendedTypography(
    val timerDisplay: TextStyle,
    val appNameTitle: TextStyle,
    val tokenCounter: TextStyle,
    val sectionTitle: TextStyle,
    val smallLabel: TextStyle,
)
