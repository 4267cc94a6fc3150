/*
 * Runs an on-demand update check, maps the resulting status to one snackbar message and records
 * when it finished; the checking flag is cleared even when the check or snackbar throws.
 */
package ai.garvozo.feature.settings.view

import ai.garvozo.update.UpdateCheckService
import ai.garvozo.update.UpdateStatus

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun aboutSectionCheckUpdate(
    updateService: UpdateCheckService,
    updateAvailableFmt: String,
    failedMsg: String,
    upToDateMsg: String,
    snackbarHostState: SnackbarHostState,
    nowMsDelegate: MutableState<Long>,
    checkingDelegate: MutableState<Boolean>,
) {
    try {
        updateService.checkNow()
        val s = updateService.status.value
        val msg = when (s) {
            is UpdateStatus.SoftNotify          -> updateAvailableFmt.format(s.latest.version)
            is UpdateStatus.StronglyRecommended -> updateAvailableFmt.format(s.latest.version)
            is UpdateStatus.ForceUpdate         -> updateAvailableFmt.format(s.latest?.version ?: "?")
            is UpdateStatus.CheckFailed         -> failedMsg
            UpdateStatus.UpToDate, UpdateStatus.Unknown -> upToDateMsg
        }
        snackbarHostState.showSnackbar(msg)
        // Set only after the snackbar is dismissed, so a failed or cancelled check keeps the
        // previous timestamp.
        nowMsDelegate.value = System.currentTimeMillis()
    } finally {
        checkingDelegate.value = false
    }
}
