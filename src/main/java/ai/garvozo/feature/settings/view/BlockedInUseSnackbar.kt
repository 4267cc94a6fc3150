/*
 * Shows the given blocked-in-use message as a snackbar, suspending until it is dismissed.
 */
package ai.garvozo.feature.settings.view

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBlockedInUseSnackbar(snackbarHostState: SnackbarHostState, blockedInUseMsg: String) {
    snackbarHostState.showSnackbar(blockedInUseMsg)
}
