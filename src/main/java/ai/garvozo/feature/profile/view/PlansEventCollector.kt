package ai.garvozo.feature.profile.view

import ai.garvozo.auth.PlanType
import ai.garvozo.feature.profile.viewmodel.PlansEvent
import ai.garvozo.util.openInBrowser
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.FlowCollector

/**
 * Coletor dos eventos de [PlansEvent] da tela de planos.
 *
 * Traduz cada evento em snackbar, abertura do checkout no navegador (com a opção de copiar
 * o link quando [openInBrowser] devolve `false`) ou no callback de plano alterado. Um
 * [PlansEvent.ShowSnackbar] cuja mensagem o [SnackbarTextResolver] não resolve é suprimido.
 */
internal class PlansEventCollector(
    private val snackbarTextResolver: SnackbarTextResolver,
    private val snackbarHostState: SnackbarHostState,
    private val browserOpenFailedText: String,
    private val copyLinkActionLabel: String,
    private val clipboardManager: ClipboardManager,
    private val linkCopiedText: String,
    private val onPlanChangeApplied: () -> Unit,
    private val upgradeSuccessTemplate: String,
    private val downgradeSuccessTemplate: String,
    private val planNamesByType: Map<PlanType, String>,
) : FlowCollector<PlansEvent> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so a snackbar event keeps emit
     * running until then, and the next event is handled only afterwards.
     */
    override suspend fun emit(event: PlansEvent) {
        when (event) {
            is PlansEvent.ShowSnackbar -> {
                // The early return leaves emit without showing anything for this event.
                val text = snackbarTextResolver.resolve(event.message) ?: return
                snackbarHostState.showSnackbar(text)
            }
            is PlansEvent.OpenCheckout -> {
                // A true result means the browser opened, so no fallback snackbar appears.
                if (openInBrowser(event.url)) return
                // O navegador não abriu: a AÇÃO "Copiar link" copia a URL para a área de
                // transferência, e o SnackbarDuration.Long dá tempo de escolher.
                val result = snackbarHostState.showSnackbar(
                    message = browserOpenFailedText,
                    actionLabel = copyLinkActionLabel,
                    duration = SnackbarDuration.Long,
                )
                // Dismissing the snackbar or letting it time out leaves the clipboard untouched;
                // only the action copies the URL.
                if (result == SnackbarResult.ActionPerformed) {
                    clipboardManager.setText(AnnotatedString(event.url))
                    // Shown only after the first snackbar has gone, since that call already
                    // returned its result.
                    snackbarHostState.showSnackbar(linkCopiedText)
                }
            }
            PlansEvent.PlanChangeApplied -> onPlanChangeApplied()
            // Confirmação textual do upgrade.
            is PlansEvent.UpgradeApplied -> snackbarHostState.showSnackbar(
                message = upgradeSuccessTemplate.replace(
                    "__PLAN__",
                    planName(planNamesByType, event.targetPlan),
                ),
            )
            // Downgrade agendado: texto traz o plano e a data formatada.
            is PlansEvent.DowngradeScheduled -> snackbarHostState.showSnackbar(
                message = downgradeSuccessTemplate
                    .replace(
                        "__PLAN__",
                        planName(planNamesByType, event.targetPlan),
                    )
                    .replace("__DATE__", formatPendingDate(event.effectiveAtIso)),
            )
        }
    }
}
