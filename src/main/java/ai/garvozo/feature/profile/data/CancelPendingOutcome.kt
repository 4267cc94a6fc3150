package ai.garvozo.feature.profile.data

/**
 * Outcomes of a cancel-pending request: success, nothing to cancel, or failure.
 */
sealed class CancelPendingOutcome {
    data object Success : CancelPendingOutcome()
    data object NothingToCancel : CancelPendingOutcome()
    data object Failure : CancelPendingOutcome()
}
