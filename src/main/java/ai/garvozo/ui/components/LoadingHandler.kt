package ai.garvozo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Paired calls: register when loading starts, unregister when it ends.
 */
interface LoadingHandler {
    fun registerLoading()
    fun unregisterLoading()
}

/**
 * AppRouter and MainScreen provide the handler, so reading it without a provider is an error.
 */
val LocalLoadingHandler = staticCompositionLocalOf<LoadingHandler> {
    error("No LoadingHandler provided")
}

/**
 * Registers with LocalLoadingHandler while isBlocking is true, and unregisters when it turns
 * false or the caller leaves composition.
 */
@Composable
fun BlockingLoadingEffect(isBlocking: Boolean) {
    val loadingHandler = LocalLoadingHandler.current
    DisposableEffect(isBlocking, loadingHandler) {
        if (isBlocking) loadingHandler.registerLoading()
        onDispose {
            if (isBlocking) loadingHandler.unregisterLoading()
        }
    }
}

/**
 * A scrim with a spinner over the whole area; it takes the clicks so the content below cannot be
 * used while loading.
 */
@Composable
fun LoadingOverlay(isLoading: Boolean) {
    if (!isLoading) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}
