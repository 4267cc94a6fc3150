package ai.garvozo.feature.profile.viewmodel

import ai.garvozo.auth.PlanType

/** One-shot events consumed by the Plans screen. */
sealed class PlansEvent {
    /**
     * Asks the screen to show [message] as a snackbar; like the other events here, it is handled
     * once rather than kept as screen state.
     */
    data class ShowSnackbar(val message: SnackbarMessage) : PlansEvent()

    /** Open the checkout at [url]. */
    data class OpenCheckout(val url: String) : PlansEvent()

    /** An upgrade to [targetPlan] was applied. */
    data class UpgradeApplied(val targetPlan: PlanType) : PlansEvent()

    /** A plan change was applied. */
    data object PlanChangeApplied : PlansEvent()

    /** A downgrade to [targetPlan] is scheduled to take effect at [effectiveAtIso]. */
    data class DowngradeScheduled(
        val targetPlan: PlanType,
        val effectiveAtIso: String,
    ) : PlansEvent()
}
