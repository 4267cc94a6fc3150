/*
 * Holds one reusable composable lambda that renders the login screen.
 */
package ai.garvozo.ui

import ai.garvozo.feature.auth.view.LoginScreen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Suppress("ktlint", "detekt")
internal object ComposableSingletonsAppRouterKt {
    val loginScreen: @Composable () -> Unit = @Composable {
        // The remembered empty lambda keeps the same callback instance across recompositions.
        LoginScreen(remember { {} })
    }
}
