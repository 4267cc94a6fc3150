/*
 * Maps view-model snackbar messages to display text using strings passed to the constructor
 * already resolved, so resolve itself is a plain lookup that does not suspend. Plain keys map
 * one-to-one to a field, and dated messages fill a template through formatPendingDate.
 */
package ai.garvozo.feature.profile.view

import ai.garvozo.feature.profile.viewmodel.SnackbarMessage
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.plans_cancel_subscription_error_no_sub
import garvozo.composeapp.generated.resources.plans_cancel_subscription_error_not_billable
import garvozo.composeapp.generated.resources.plans_cancel_subscription_success
import garvozo.composeapp.generated.resources.plans_change_error_generic
import garvozo.composeapp.generated.resources.plans_change_error_no_subscription
import garvozo.composeapp.generated.resources.plans_change_error_not_billable
import garvozo.composeapp.generated.resources.plans_change_error_same_plan
import garvozo.composeapp.generated.resources.plans_pending_cancel_error
import garvozo.composeapp.generated.resources.plans_pending_cancel_nothing
import garvozo.composeapp.generated.resources.plans_pending_cancel_success
import garvozo.composeapp.generated.resources.plans_reactivate_nothing
import garvozo.composeapp.generated.resources.plans_reactivate_success

/**
 * Resolución del [SnackbarMessage] del VM a texto localizado. Para los
 * `ResWithDate` inyectamos la fecha formateada al template reemplazando el
 * placeholder `__DATE__`.
 */
internal class SnackbarTextResolver(
    val errorGeneric: String,
    val errorNoSubscription: String,
    val errorNotBillable: String,
    val errorSamePlan: String,
    val cancelPendingSuccess: String,
    val cancelPendingNothing: String,
    val cancelPendingError: String,
    val cancelSubGenericSuccess: String,
    val cancelSubDatedTemplate: String,
    val cancelSubNoSub: String,
    val cancelSubNotBillable: String,
    val reactivateSuccess: String,
    val reactivateNothing: String,
) {
    /**
     * Returns null when a Res key has no matching field, so callers must handle the case with no
     * message. A new message key needs both a constructor field and a branch here.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun resolve(msg: SnackbarMessage): String? = when (msg) {
        is SnackbarMessage.Res -> when (msg.key) {
            // Keys are compared by equality against the generated Res.string entries. Each branch
            // returns the constructor string passed for that key, so a string passed under the
            // wrong field shows the wrong text.
            Res.string.plans_change_error_generic -> errorGeneric
            Res.string.plans_change_error_no_subscription -> errorNoSubscription
            Res.string.plans_change_error_not_billable -> errorNotBillable
            Res.string.plans_change_error_same_plan -> errorSamePlan
            Res.string.plans_pending_cancel_success -> cancelPendingSuccess
            Res.string.plans_pending_cancel_nothing -> cancelPendingNothing
            Res.string.plans_pending_cancel_error -> cancelPendingError
            // ResWithDate messages never reach this branch. They always use cancelSubDatedTemplate
            // instead.
            Res.string.plans_cancel_subscription_success -> cancelSubGenericSuccess
            Res.string.plans_cancel_subscription_error_no_sub -> cancelSubNoSub
            Res.string.plans_cancel_subscription_error_not_billable -> cancelSubNotBillable
            Res.string.plans_reactivate_success -> reactivateSuccess
            Res.string.plans_reactivate_nothing -> reactivateNothing
            // Key sin texto localizado: no hay mensaje que mostrar.
            else -> null
        }
        is SnackbarMessage.ResWithDate -> cancelSubDatedTemplate
            .replace("__DATE__", formatPendingDate(msg.isoDate))
    }
}
