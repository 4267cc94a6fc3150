/*
 * Shows the given action-failure message in a snackbar, suspending until it is dismissed.
 */
package ai.garvozo.feature.settings.view

import androidx.compose.material3.SnackbarHostState

internal suspend fun troubleshootingActionFailedSnackbar(snackbarHostState: SnackbarHostState, actionFailedMsg: String) {
    snackbarHostState.showSnackbar(actionFailedMsg)
}
