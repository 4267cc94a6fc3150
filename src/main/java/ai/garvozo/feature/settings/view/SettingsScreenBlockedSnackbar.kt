/*
 * Shows the given blocking message in a snackbar, suspending until it is dismissed.
 */
package ai.garvozo.feature.settings.view

import androidx.compose.material3.SnackbarHostState

internal suspend fun settingsScreenBlockedSnackbar(snackbarHostState: SnackbarHostState, blockMessage: String) {
    snackbarHostState.showSnackbar(blockMessage)
}
