package ai.garvozo

import androidx.compose.ui.window.application
import java.awt.GraphicsEnvironment

/**
 * Runs login-only side effects (analytics identify, Sentry user, device registration)
 * once per authenticated user id.
 */
fun shouldRunLoginSideEffects(lastUserId: String?, newUserId: String?): Boolean =
    newUserId != null && newUserId != lastUserId

/** A window size in dp, as the shell and the details window ask it of [fittedWindowSize]. */
data class WindowSizeDp(val width: Int, val height: Int)

/**
 * Clamps the desired window size so it fits inside `maxWidth` x `maxHeight` minus `margin`
 * (never below 1).
 */
fun fittedWindowSize(
    desiredWidth: Int,
    desiredHeight: Int,
    maxWidth: Int,
    maxHeight: Int,
    margin: Int = 24,
): WindowSizeDp = WindowSizeDp(
    width = desiredWidth.coerceAtMost((maxWidth - margin).coerceAtLeast(1)),
    height = desiredHeight.coerceAtMost((maxHeight - margin).coerceAtLeast(1)),
)

/**
 * Same as [fittedWindowSize] but clamps to the screen's maximum window bounds, which already
 * exclude any taskbar/dock, so no extra margin is applied.
 */
fun fittedWindowSizeForScreen(desiredWidth: Int, desiredHeight: Int): WindowSizeDp {
    val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    return fittedWindowSize(desiredWidth, desiredHeight, bounds.width, bounds.height, margin = 0)
}

/** The shell's app body: Koin, services, telemetry, the window with its close confirmation, the router. */
fun main() = application(content = ComposableSingletons.appContent)
