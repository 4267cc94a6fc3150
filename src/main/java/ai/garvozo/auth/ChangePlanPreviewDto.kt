package ai.garvozo.auth

import kotlinx.serialization.Serializable

/**
 * What a plan change would do, from `POST /billing/change-plan/preview`: charged now
 * ([amountDueLabel]) when [effectiveImmediately], otherwise taking effect at [effectiveAt] (ISO).
 */
@Serializable
data class ChangePlanPreviewDto(
    val effectiveImmediately: Boolean,
    val amountDueLabel: String? = null,
    val effectiveAt: String? = null,
)
