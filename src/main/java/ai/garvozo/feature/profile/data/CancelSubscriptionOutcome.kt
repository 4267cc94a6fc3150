package ai.garvozo.feature.profile.data

/**
 * Outcomes of a subscription cancellation; only Scheduled carries data, a scheduledAtIso string
 * that may be null.
 */
sealed class CancelSubscriptionOutcome {
    data class Scheduled(val scheduledAtIso: String?) : CancelSubscriptionOutcome()
    data object NoActiveSubscription : CancelSubscriptionOutcome()
    data object NotBillable : CancelSubscriptionOutcome()
    data object Failure : CancelSubscriptionOutcome()
}
