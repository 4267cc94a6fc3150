package ai.garvozo.feature.profile.data

import ai.garvozo.auth.PlanType

/**
 * Outcome of a plan-change attempt:
 *  - UpgradeApplied            upgrade applied
 *  - DowngradeScheduled        downgrade to targetPlan scheduled for effectiveAtIso
 *  - SameAsCurrentPlan         target == current
 *  - NoActiveSubscription      no active subscription
 *  - SubscriptionNotBillable   subscription exists but isn't billable
 *  - Failure                   generic error
 */
sealed class ChangePlanOutcome {
    /**
     * Sealed, so an exhaustive when must cover every outcome; adding a case forces such callers to
     * handle it.
     */
    data object UpgradeApplied : ChangePlanOutcome()
    /**
     * Only this outcome carries data; effectiveAtIso stays a plain string, never parsed here.
     */
    data class DowngradeScheduled(val targetPlan: PlanType, val effectiveAtIso: String) : ChangePlanOutcome()
    data object SameAsCurrentPlan : ChangePlanOutcome()
    data object NoActiveSubscription : ChangePlanOutcome()
    data object SubscriptionNotBillable : ChangePlanOutcome()
    data object Failure : ChangePlanOutcome()
}
