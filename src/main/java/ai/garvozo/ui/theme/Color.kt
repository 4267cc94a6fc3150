/*
 * Declares the app's shared palette as top-level Compose Color constants. They are grouped into
 * surface, accent, container, error, text, outline, inverse and status sets that other theme code
 * can reference by name.
 */
package ai.garvozo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal packs alpha, red, green and blue into one 32-bit ARGB value, and the leading FF
 * alpha byte makes every color from here through ProgressBarTrack fully opaque.
 */
val Canvas = Color(0xFF0C0E13)
val Section = Color(0xFF161A21)
val CardSurface = Color(0xFF1C2028)
val FloatingOverlay = Color(0xFF212630)

val PrimaryAccent = Color(0xFFAAC7FF)
val OnPrimary = Color(0xFF0A305F)
val PrimaryContainer = Color(0xFF355283)
val OnPrimaryContainer = Color(0xFFD6E3FF)

val SecondaryAccent = Color(0xFF8A90A0)
val SecondaryContainer = Color(0xFF333C4D)
val OnSecondaryContainer = Color(0xFFDAE2F9)

val TertiaryColor = Color(0xFFDDBCE0)
val OnTertiary = Color(0xFF3F2844)
val TertiaryContainer = Color(0xFF573E5C)
val OnTertiaryContainer = Color(0xFFFAD8FD)

val ErrorColor = Color(0xFFFFB4AB)
val OnError = Color(0xFF690005)
val ErrorContainer = Color(0xFF93000A)
val OnErrorContainer = Color(0xFFFFDAD6)

val MainText = Color(0xFFE2E5F3)
val SecondaryText = Color(0xFFA7ABB8)
val OutlineColor = Color(0xFF8E9099)
val OutlineVariantColor = Color(0xFF444853)

val InverseSurface = Color(0xFFE2E2E9)
val InverseOnSurface = Color(0xFF2E3036)
val InversePrimary = Color(0xFF415F91)

val SuccessDarkGreen = Color(0xFF166534)
val WarningDarkYellow = Color(0xFF854D0E)
val ProgressBarTrack = Color(0xFF1E293B)

/**
 * These aliases reuse Compose's predefined colors, so Transparent has zero alpha, unlike the
 * opaque literals above.
 */
val White = Color.White
val Black = Color.Black
val Transparent = Color.Transparent
