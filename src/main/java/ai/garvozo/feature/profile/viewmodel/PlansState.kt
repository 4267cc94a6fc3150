package ai.garvozo.feature.profile.viewmodel

import ai.garvozo.auth.ChangePlanPreviewDto
import ai.garvozo.auth.PlanCatalogEntryDto
import ai.garvozo.auth.PlanType

/** Estado da tela de seleção de planos. */
data class PlansState(
    val loading: Boolean = true,
    val entries: List<PlanCatalogEntryDto> = emptyList(),
    val errorMessage: String? = null,
    /** true enquanto uma ação sobre o plano está em andamento. */
    val actionInFlight: Boolean = false,
    /** Plano destino da mudança pendente; null = nenhum. */
    val pendingChangeTarget: PlanType? = null,
    /** Preview da mudança de plano, atrelado a [pendingChangeTarget]. */
    val changePreview: ChangePlanPreviewDto? = null,
    val showCancelPendingDialog: Boolean = false,
    val showCancelSubscriptionDialog: Boolean = false,
)
