/*
 * Drives the plans screen: the UI sends intents through dispatch, which either edits dialog flags
 * directly or starts a coroutine that loads the plan catalog or calls the billing repository.
 * Screen data lives in one StateFlow that is always changed by copying the current PlansState,
 * while one-shot results such as snackbars, checkout links and plan-change notices go out through
 * an event channel. The change, cancel, revert and checkout actions share the actionInFlight flag:
 * each returns early when it is set, sets it inside its coroutine, and clears it once the outcome
 * is handled. Most successful outcomes refresh account info before emitting PlanChangeApplied.
 */
package ai.garvozo.feature.profile.viewmodel

import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.PlanType
import ai.garvozo.feature.profile.data.BillingRepository
import ai.garvozo.feature.profile.data.CancelPendingOutcome
import ai.garvozo.feature.profile.data.CancelSubscriptionOutcome
import ai.garvozo.feature.profile.data.ChangePlanOutcome
import ai.garvozo.feature.profile.data.PlansRepository
import ai.garvozo.feature.profile.data.RevertCancelOutcome
import ai.garvozo.telemetry.analyticsCapture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.plans_cancel_subscription_error_no_sub
import garvozo.composeapp.generated.resources.plans_cancel_subscription_error_not_billable
import garvozo.composeapp.generated.resources.plans_cancel_subscription_success
import garvozo.composeapp.generated.resources.plans_cancel_subscription_success_dated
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
 * The optional scope lets a caller supply its own coroutine scope; when it is null, work runs in
 * viewModelScope and is cancelled with the view model.
 */
class PlansViewModel(
    private val plansRepository: PlansRepository,
    private val billingRepository: BillingRepository,
    private val authRepository: AuthRepository,
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    /**
     * A getter rather than a stored value, so the choice between the supplied scope and
     * viewModelScope is made on every launch.
     */
    private val effectiveScope: CoroutineScope get() = scope ?: viewModelScope

    private val _state = MutableStateFlow(PlansState())
    val state: StateFlow<PlansState> = _state.asStateFlow()

    /**
     * The buffered channel with DROP_OLDEST never suspends or rejects a send, so every trySend
     * below succeeds; when the buffer is full, the oldest undelivered event is dropped. Through
     * receiveAsFlow, each event reaches only one collector, and it stays queued while none is
     * collecting.
     */
    private val _events = Channel<PlansEvent>(Channel.BUFFERED, BufferOverflow.DROP_OLDEST)
    val events: Flow<PlansEvent> = _events.receiveAsFlow()

    fun dispatch(intent: PlansIntent) {
        when (intent) {
            PlansIntent.LoadPlans -> {
                // plan_count reads entries already in state before this load starts, so it counts
                // the previous catalog, not the one being fetched.
                analyticsCapture("plans_loaded", mapOf("plan_count" to _state.value.entries.size))
                loadPlans()
            }
            // Same load as LoadPlans, but no analytics event is recorded for a retry.
            PlansIntent.RetryLoad -> loadPlans()
            is PlansIntent.OpenChangePlanDialog -> {
                analyticsCapture("plan_change_initiated", mapOf("target_plan" to intent.target.name))
                openChangePlanDialog(intent.target)
            }
            // Clearing pendingChangeTarget also makes the guard in openChangePlanDialog discard a
            // preview that arrives after dismissal.
            PlansIntent.DismissChangePlanDialog -> _state.update {
                it.copy(pendingChangeTarget = null, changePreview = null)
            }
            is PlansIntent.ConfirmChangePlan -> confirmChangePlan(intent.target)
            PlansIntent.OpenCancelPendingDialog -> _state.update { it.copy(showCancelPendingDialog = true) }
            PlansIntent.DismissCancelPendingDialog -> _state.update { it.copy(showCancelPendingDialog = false) }
            PlansIntent.ConfirmCancelPending -> {
                analyticsCapture("pending_change_cancelled")
                confirmCancelPending()
            }
            PlansIntent.OpenCancelSubscriptionDialog -> _state.update { it.copy(showCancelSubscriptionDialog = true) }
            PlansIntent.DismissCancelSubscriptionDialog -> _state.update { it.copy(showCancelSubscriptionDialog = false) }
            PlansIntent.ConfirmCancelSubscription -> {
                analyticsCapture("subscription_cancelled")
                confirmCancelSubscription()
            }
            PlansIntent.RevertCancellation -> {
                analyticsCapture("cancellation_reverted")
                revertCancellation()
            }
            is PlansIntent.StartCheckout -> {
                analyticsCapture("checkout_started", mapOf("target_plan" to intent.target.name))
                startCheckout(intent.target)
            }
        }
    }

    /**
     * Sets loading and clears any old error before the fetch. On success, entries are replaced by
     * the catalog's plans; on failure, entries keep their previous value and only loading and
     * errorMessage change.
     */
    private fun loadPlans() {
        effectiveScope.launch {
            _state.update { it.copy(loading = true, errorMessage = null) }
            plansRepository
                .fetchPlans()
                .onSuccess { catalog ->
                    _state.update {
                        it.copy(loading = false, entries = catalog.plans, errorMessage = null)
                    }
                }
                .onFailure { t ->
                    _state.update {
                        // Falls back to a fixed text when the throwable has no message, so
                        // errorMessage is non-null on every failure.
                        it.copy(loading = false, errorMessage = t.message ?: "error")
                    }
                }
        }
    }

    /** Opens the confirmation dialog and immediately fetches a preview of the change for it. */
    private fun openChangePlanDialog(target: PlanType) {
        // Open dialog immediately; fill in preview when it arrives.
        _state.update { it.copy(pendingChangeTarget = target, changePreview = null) }
        // The dialog is already open with a null preview, so the UI can show it before this
        // request returns.
        effectiveScope.launch {
            val preview = billingRepository.previewChangePlan(target)
            // Guard: user may have dismissed between request and response.
            if (_state.value.pendingChangeTarget == target) {
                _state.update { it.copy(changePreview = preview) }
            }
        }
    }

    /**
     * The early return reads the flag before the coroutine starts; the flag itself is set only
     * inside the launched block.
     */
    private fun confirmChangePlan(target: PlanType) {
        if (_state.value.actionInFlight) return
        effectiveScope.launch {
            // Closing the dialog here also clears pendingChangeTarget, so a preview still in
            // flight is discarded by the guard in openChangePlanDialog.
            _state.update { it.copy(actionInFlight = true, pendingChangeTarget = null, changePreview = null) }
            val outcome = billingRepository.changePlan(target)
            // Recorded after the outcome is known. The when is exhaustive over ChangePlanOutcome,
            // so a new outcome type will not compile until it gets a label here and a branch
            // below.
            analyticsCapture(
                "plan_change_confirmed",
                mapOf(
                    "target_plan" to target.name,
                    "outcome" to when (outcome) {
                        is ChangePlanOutcome.UpgradeApplied -> "upgrade_applied"
                        is ChangePlanOutcome.DowngradeScheduled -> "downgrade_scheduled"
                        ChangePlanOutcome.SameAsCurrentPlan -> "same_plan"
                        ChangePlanOutcome.NoActiveSubscription -> "no_subscription"
                        ChangePlanOutcome.SubscriptionNotBillable -> "not_billable"
                        ChangePlanOutcome.Failure -> "failure"
                    },
                ),
            )
            when (outcome) {
                is ChangePlanOutcome.UpgradeApplied -> {
                    // runCatching swallows a failed refresh, so the events below are still sent
                    // and actionInFlight is still cleared.
                    runCatching { authRepository.refreshAccountInfoAndAwait() }
                    // The specific UpgradeApplied event is sent before the general
                    // PlanChangeApplied, so a collector sees them in that order.
                    _events.trySend(PlansEvent.UpgradeApplied(target))
                    _events.trySend(PlansEvent.PlanChangeApplied)
                }
                is ChangePlanOutcome.DowngradeScheduled -> {
                    runCatching { authRepository.refreshAccountInfoAndAwait() }
                    // effectiveAtIso from the outcome is passed through unchanged for the UI to
                    // display.
                    _events.trySend(
                        PlansEvent.DowngradeScheduled(target, outcome.effectiveAtIso),
                    )
                    _events.trySend(PlansEvent.PlanChangeApplied)
                }
                // The rejection outcomes neither refresh account info nor emit PlanChangeApplied;
                // they only show a snackbar.
                ChangePlanOutcome.SameAsCurrentPlan -> {
                    _events.trySend(PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_change_error_same_plan)))
                }
                ChangePlanOutcome.NoActiveSubscription -> {
                    _events.trySend(PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_change_error_no_subscription)))
                }
                ChangePlanOutcome.SubscriptionNotBillable -> {
                    _events.trySend(PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_change_error_not_billable)))
                }
                ChangePlanOutcome.Failure -> {
                    _events.trySend(PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_change_error_generic)))
                }
            }
            // Reached after every outcome branch, so the next action can start.
            _state.update { it.copy(actionInFlight = false) }
        }
    }

    /**
     * Cancels a change already scheduled on the subscription, such as a downgrade; the
     * confirmation dialog is closed as the call starts.
     */
    private fun confirmCancelPending() {
        if (_state.value.actionInFlight) return
        effectiveScope.launch {
            _state.update { it.copy(actionInFlight = true, showCancelPendingDialog = false) }
            val outcome = billingRepository.cancelPendingChange()
            when (outcome) {
                CancelPendingOutcome.Success -> {
                    runCatching { authRepository.refreshAccountInfoAndAwait() }
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_pending_cancel_success)),
                    )
                    _events.trySend(PlansEvent.PlanChangeApplied)
                }
                // NothingToCancel is handled like Success: account info is refreshed and
                // PlanChangeApplied is sent, only the snackbar text differs.
                CancelPendingOutcome.NothingToCancel -> {
                    runCatching { authRepository.refreshAccountInfoAndAwait() }
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_pending_cancel_nothing)),
                    )
                    _events.trySend(PlansEvent.PlanChangeApplied)
                }
                // Failure leaves account info as it was and emits no PlanChangeApplied.
                CancelPendingOutcome.Failure -> {
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_pending_cancel_error)),
                    )
                }
            }
            _state.update { it.copy(actionInFlight = false) }
        }
    }

    /**
     * Shares the actionInFlight guard with the other billing actions, so it cannot start while one
     * of them is running.
     */
    private fun confirmCancelSubscription() {
        if (_state.value.actionInFlight) return
        effectiveScope.launch {
            _state.update { it.copy(actionInFlight = true, showCancelSubscriptionDialog = false) }
            val outcome = billingRepository.cancelSubscription()
            when (outcome) {
                is CancelSubscriptionOutcome.Scheduled -> {
                    runCatching { authRepository.refreshAccountInfoAndAwait() }
                    // When scheduledAtIso is present, the dated message carries it. Example: a
                    // non-null date gives ResWithDate; null falls back to the plain success text.
                    val msg = outcome.scheduledAtIso?.let { date ->
                        SnackbarMessage.ResWithDate(Res.string.plans_cancel_subscription_success_dated, date)
                    } ?: SnackbarMessage.Res(Res.string.plans_cancel_subscription_success)
                    _events.trySend(PlansEvent.ShowSnackbar(msg))
                    _events.trySend(PlansEvent.PlanChangeApplied)
                }
                CancelSubscriptionOutcome.NoActiveSubscription -> {
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_cancel_subscription_error_no_sub)),
                    )
                }
                CancelSubscriptionOutcome.NotBillable -> {
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_cancel_subscription_error_not_billable)),
                    )
                }
                // Reuses the plan-change generic error text rather than a cancellation-specific
                // one.
                CancelSubscriptionOutcome.Failure -> {
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_change_error_generic)),
                    )
                }
            }
            _state.update { it.copy(actionInFlight = false) }
        }
    }

    /**
     * Unlike the cancel actions, there is no dialog to close here; only actionInFlight is set.
     */
    private fun revertCancellation() {
        if (_state.value.actionInFlight) return
        effectiveScope.launch {
            _state.update { it.copy(actionInFlight = true) }
            val outcome = billingRepository.revertCancellation()
            when (outcome) {
                RevertCancelOutcome.Success -> {
                    runCatching { authRepository.refreshAccountInfoAndAwait() }
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_reactivate_success)),
                    )
                    _events.trySend(PlansEvent.PlanChangeApplied)
                }
                // Unlike NothingToCancel in confirmCancelPending, NothingToRevert neither
                // refreshes account info nor sends PlanChangeApplied.
                RevertCancelOutcome.NothingToRevert -> {
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_reactivate_nothing)),
                    )
                }
                RevertCancelOutcome.Failure -> {
                    _events.trySend(
                        PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_change_error_generic)),
                    )
                }
            }
            _state.update { it.copy(actionInFlight = false) }
        }
    }

    /**
     * Unlike the other actions, this one clears actionInFlight before sending events, and it does
     * no account refresh.
     */
    private fun startCheckout(target: PlanType) {
        if (_state.value.actionInFlight) return
        effectiveScope.launch {
            _state.update { it.copy(actionInFlight = true) }
            val url = billingRepository.getCheckoutUrl(target)
            _state.update { it.copy(actionInFlight = false) }
            // A null URL is the only failure signal from getCheckoutUrl here; it produces the
            // generic error snackbar.
            if (url != null) {
                // PlanChangeApplied is sent right after the checkout link, before any checkout in
                // the opened page has finished.
                _events.trySend(PlansEvent.OpenCheckout(url))
                _events.trySend(PlansEvent.PlanChangeApplied)
            } else {
                _events.trySend(PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_change_error_generic)))
            }
        }
    }
}
