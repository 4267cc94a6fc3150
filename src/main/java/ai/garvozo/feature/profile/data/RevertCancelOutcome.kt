/*
 * Three singleton outcomes of reverting a cancellation; a `when` over the sealed class must cover
 * every case.
 */
package ai.garvozo.feature.profile.data

/**
 * Resultado da reversão de cancelamento.
 */
sealed class RevertCancelOutcome {
    data object Success : RevertCancelOutcome()
    data object NothingToRevert : RevertCancelOutcome()
    data object Failure : RevertCancelOutcome()
}
