/*
 * Builds the app's dark Material 3 color scheme and wraps UI content in a theme that uses it.
 * GarvozoTheme first provides the extended typography through a composition local, then applies
 * MaterialTheme with the scheme, AppTypography and AppShapes inside that scope, so content can
 * read both the extended and the standard styles.
 */
package ai.garvozo.ui.theme

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Only a dark scheme is defined and GarvozoTheme always uses it, so the system light or dark
 * setting does not change colors. Background and surface share Canvas, while the surface container
 * tiers step from Section up through CardSurface to FloatingOverlay.
 */
private val SonicCanvasColorScheme: ColorScheme = darkColorScheme(
    primary = PrimaryAccent,
    onPrimary = OnPrimary,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = OnPrimaryContainer,
    inversePrimary = InversePrimary,
    secondary = SecondaryAccent,
    onSecondary = Color.White,
    secondaryContainer = SecondaryContainer,
    onSecondaryContainer = OnSecondaryContainer,
    tertiary = TertiaryColor,
    onTertiary = OnTertiary,
    tertiaryContainer = TertiaryContainer,
    onTertiaryContainer = OnTertiaryContainer,
    background = Canvas,
    onBackground = MainText,
    surface = Canvas,
    onSurface = MainText,
    surfaceVariant = CardSurface,
    onSurfaceVariant = SecondaryText,
    inverseSurface = InverseSurface,
    inverseOnSurface = InverseOnSurface,
    error = ErrorColor,
    onError = OnError,
    errorContainer = ErrorContainer,
    onErrorContainer = OnErrorContainer,
    outline = OutlineColor,
    outlineVariant = OutlineVariantColor,
    scrim = Color.Black,
    surfaceBright = Color(0xFF282C36),
    surfaceContainer = CardSurface,
    surfaceContainerHigh = FloatingOverlay,
    surfaceContainerHighest = Color(0xFF282C36),
    surfaceContainerLow = Section,
    surfaceContainerLowest = Color(0xFF060810),
    surfaceDim = Canvas,
)

@Composable
fun GarvozoTheme(
    content: @Composable () -> Unit,
) {
    // These locals are provided outside MaterialTheme, so they are already set when MaterialTheme
    // and the content compose.
    CompositionLocalProvider(
        LocalExtendedTypography provides AppExtendedTypography,
        LocalTextSelectionColors provides TextSelectionColors(
            handleColor = PrimaryAccent,
            backgroundColor = PrimaryAccent.copy(alpha = 0.4f),
        ),
    ) {
        // The caller's content lambda is passed straight through as MaterialTheme's content.
        MaterialTheme(
            colorScheme = SonicCanvasColorScheme,
            typography = AppTypography,
            shapes = AppShapes,
            content = content,
        )
    }
}
