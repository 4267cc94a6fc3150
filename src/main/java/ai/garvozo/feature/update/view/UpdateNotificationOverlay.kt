/*
 * Shows update prompts driven by the update service's status flow. A SoftNotify status becomes a
 * long snackbar offering to open the download page, and dismissing it stores that version through
 * the settings repository. A StronglyRecommended status becomes a dialog that postponing hides
 * only while this overlay stays in composition.
 */
package ai.garvozo.feature.update.view

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.update.UpdateCheckService
import ai.garvozo.update.UpdateStatus
import ai.garvozo.util.BrowserOpener
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.update_action_update
import garvozo.composeapp.generated.resources.update_snackbar_message
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

@Composable
fun UpdateNotificationOverlay(
    modifier: Modifier = Modifier,
) {
    val service: UpdateCheckService = koinInject()
    val settings: AppSettingsRepository = koinInject()
    val status by service.status.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Kept in remember and not persisted, so it resets when the overlay leaves composition.
    var postponedThisSession by remember { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot run inside LaunchedEffect; it
    // is null unless the status is SoftNotify.
    val softMessage = (status as? UpdateStatus.SoftNotify)?.latest?.version?.let { v ->
        stringResource(Res.string.update_snackbar_message).format(v)
    }
    val softActionLabel = stringResource(Res.string.update_action_update)
    // Keyed on status, so a new status cancels any pending showSnackbar wait and restarts the
    // effect.
    LaunchedEffect(status) {
        // Copied to a local so the smart cast to SoftNotify holds in the branches below.
        val st = status
        if (st is UpdateStatus.SoftNotify) {
            val msg = softMessage ?: return@LaunchedEffect
            when (
                snackbarHostState.showSnackbar(
                    message = msg,
                    actionLabel = softActionLabel,
                    withDismissAction = true,
                    duration = SnackbarDuration.Long,
                )
            ) {
                SnackbarResult.ActionPerformed -> BrowserOpener.open(st.latest.downloadUrl)
                // Dismissed covers both the close button and the timeout, so an expired notice
                // also records the version.
                SnackbarResult.Dismissed -> {
                    // Runs in the composition scope rather than the effect's, so the save outlives
                    // a restart of this effect.
                    scope.launch {
                        settings.setDismissedUpdateVersion(st.latest.version)
                    }
                }
            }
        }
    }
    Box(modifier = modifier.fillMaxSize()) {
        (status as? UpdateStatus.StronglyRecommended)?.takeIf { !postponedThisSession }?.let { st ->
            UpdateRecommendedDialog(
                status = st,
                onUpdate = {
                    BrowserOpener.open(st.latest.downloadUrl)
                },
                onPostpone = { postponedThisSession = true },
            )
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
