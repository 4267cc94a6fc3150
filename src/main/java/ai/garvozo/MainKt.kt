package ai.garvozo

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Runs login-only side effects (analytics identify, Sentry user, device registration)
 * once per authenticated user id.
 */
fun shouldRunLoginSideEffects(lastUserId: String?, newUserId: String?): Boolean =
    newUserId != null && newUserId != lastUserId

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

fun main() = application {
    val appScope = rememberCoroutineScope()
    val bootstrap = ErrorBootstrap()

    LaunchedEffect(bootstrap.compositionHasHappened) {
        // Keeps initialize from running twice when the effect relaunches.
        if (bootstrap.isInitialized()) return@LaunchedEffect

        bootstrap.initialize()
    }
    // No window is composed until the bootstrap reports itself initialized.
    if (!bootstrap.isInitialized()) return@application

    val adaptive = rememberScreenAdaptivity()
    val (initialWidth, initialHeight) =
        fittedWindowSizeForScreen(adaptive.windowWidth.value.toInt(), adaptive.windowHeight.value.toInt())
    // The window opens maximized. The fitted size is the size used when it is not maximized.
    val windowState = rememberWindowState(
        size = DpSize(width = initialWidth.dp, height = initialHeight.dp),
        placement = WindowPlacement.Maximized,
    )

    val localeProvider = LocalLocaleProvider.current
    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = "Garvozo",
    ) {
        // Keyed so the context is rebuilt only when the scope or the repository changes.
        val bootCtx = remember(appScope, bootstrap.errorRepository) {
            BootUiContext(
                localeScope = appScope,
                errorRepository = bootstrap.errorRepository,
            )
        }

        App()

        // Watches the locale while the window is composed. Leaving composition cancels the watch.
        LaunchedEffect(bootCtx, localeProvider) {
            localeProvider.watchLocale { languageCode, countryCode ->
                bootstrap.onLocaleChanged(languageCode, countryCode)
            }
        }

        LaunchedEffect(bootCtx, bootstrap.errorRepository) {
            // This job completes when the window leaves composition. The log call is launched on
            // appScope because the effect's own scope is already cancelled by then.
            coroutineContext.job.invokeOnCompletion {
                appScope.launch {
                    bootstrap.errorRepository.logError(
                        code = AppErrorCode.APPLICATION_CLOSED,
                    )
                }
            }
        }
    }
}
