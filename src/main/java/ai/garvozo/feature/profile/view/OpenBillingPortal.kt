/*
 * Runs the billing portal flow in a coroutine on the given scope: it fetches the portal URL,
 * clears the caller's loading flag, tries the browser, and if that fails offers a snackbar whose
 * action copies the URL. Every displayed string is injected already resolved.
 */
package ai.garvozo.feature.profile.view

import ai.garvozo.feature.profile.data.BillingRepository
import ai.garvozo.util.openInBrowser
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Obtiene la URL del portal de facturación, apaga `billingLoading` y la abre con
 * [openInBrowser]. Si el navegador no pudo abrirla, muestra un Snackbar con acción
 * **Copy link** que copia la URL al portapapeles.
 */
internal class OpenBillingPortal(
    private val scope: CoroutineScope,
    private val billingRepository: BillingRepository,
    private val snackbarHostState: SnackbarHostState,
    private val browserOpenFailedText: String,
    private val copyLinkActionLabel: String,
    private val clipboardManager: ClipboardManager,
    private val linkCopiedText: String,
) {
    /**
     * Only ever writes false to the flag, once the fetch returns, whether or not a URL came back.
     */
    fun open(billingLoadingState: MutableState<Boolean>) {
        scope.launch {
            val url = billingRepository.getPortalUrl()
            billingLoadingState.value = false
            // A null URL ends the flow silently, because loading is already off and no message is
            // shown.
            if (url == null) return@launch
            val opened = openInBrowser(url)
            if (!opened) {
                // showSnackbar suspends until the snackbar is dismissed or its action is tapped,
                // so the copy step runs only after the user responds.
                val result = snackbarHostState.showSnackbar(
                    message = browserOpenFailedText,
                    actionLabel = copyLinkActionLabel,
                    withDismissAction = false,
                    duration = SnackbarDuration.Long,
                )
                if (result == SnackbarResult.ActionPerformed) {
                    clipboardManager.setText(AnnotatedString(url))
                    // The confirmation uses the default duration and has no action.
                    snackbarHostState.showSnackbar(linkCopiedText)
                }
            }
        }
    }
}
