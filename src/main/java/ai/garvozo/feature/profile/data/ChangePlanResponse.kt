package ai.garvozo.feature.profile.data

import ai.garvozo.auth.PlanType
import kotlinx.serialization.Serializable

/**
 * Result of a plan change. [scheduledFor] and [pendingPlan] are null
 * when they are not present in the response.
 */
@Serializable
data class ChangePlanResponse(
    val effectiveImmediately: Boolean,
    val scheduledFor: String? = null,
    val pendingPlan: PlanType? = null,
)
