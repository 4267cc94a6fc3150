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
internal class OpenBillingPortalSecond(
    private val scope: CoroutineScope,
    private val billingRepository: BillingRepository,
    private val snackbarHostState: SnackbarHostState,
    private val browserOpenFailedText: String,
    private val copyLinkActionLabel: String,
    private val clipboardManager: ClipboardManager,
    private val linkCopiedText: String,
) {
    @Suppress("FunctionName")
    fun __open(billingLoadingState: MutableState<Boolean>) {
        scope.launch {
            val url = billingRepository.getPortalUrl()
            // Reset before the null check, so loading also stops when no URL is returned.
            billingLoadingState.value = false
            // No URL: nothing opens and no snackbar appears.
            if (url == null) return@launch
            val opened = openInBrowser(url)
            if (!opened) {
                // This call suspends until the snackbar ends. With no dismiss action it can only
                // time out (long) or have its action tapped.
                val result = snackbarHostState.showSnackbar(
                    message = browserOpenFailedText,
                    actionLabel = copyLinkActionLabel,
                    withDismissAction = false,
                    duration = SnackbarDuration.Long,
                )
                if (result == SnackbarResult.ActionPerformed) {
                    // The confirmation snackbar is shown only after the copy has run.
                    clipboardManager.setText(AnnotatedString(url))
                    snackbarHostState.showSnackbar(linkCopiedText)
                }
            }
        }
    }
}
