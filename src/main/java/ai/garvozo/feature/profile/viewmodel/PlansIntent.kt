package ai.garvozo.feature.profile.viewmodel

import ai.garvozo.auth.PlanType

/** User intents on the Plans screen. */
sealed class PlansIntent {
    data object LoadPlans : PlansIntent()
    /**
     * Kept apart from [LoadPlans] so a reload after a failed load can be handled differently from
     * the first load.
     */
    data object RetryLoad : PlansIntent()

    // ── Change plan flow ──
    /** Opens the change-plan dialog for [target]. */
    data class OpenChangePlanDialog(val target: PlanType) : PlansIntent()
    data object DismissChangePlanDialog : PlansIntent()
    /** Confirms the change to [target]. */
    data class ConfirmChangePlan(val target: PlanType) : PlansIntent()

    // ── Cancel pending plan-change flow ──
    data object OpenCancelPendingDialog : PlansIntent()
    /**
     * Each dialog flow has an Open, a Dismiss and a Confirm intent, and only the Confirm intent
     * asks for the change itself.
     */
    data object DismissCancelPendingDialog : PlansIntent()
    data object ConfirmCancelPending : PlansIntent()

    // ── Cancel subscription flow ──
    data object OpenCancelSubscriptionDialog : PlansIntent()
    data object DismissCancelSubscriptionDialog : PlansIntent()
    data object ConfirmCancelSubscription : PlansIntent()

    /** Reverts a pending cancellation. */
    data object RevertCancellation : PlansIntent()

    /** Starts checkout for [target]. */
    data class StartCheckout(val target: PlanType) : PlansIntent()
}
