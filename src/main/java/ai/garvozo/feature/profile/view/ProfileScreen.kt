/*
 * Builds the account and plans screen. It reads plan state from PlansViewModel and the account
 * from AuthRepository's accountInfo flow, and turns taps into PlansIntent dispatches. One-off
 * results from the view model arrive through its events flow; PlansEventCollector shows them as
 * snackbars, using texts looked up by SnackbarTextResolver. Regaining window focus and applied
 * plan changes both ask AuthRepository to refresh the account. Opening the billing portal goes
 * through OpenBillingPortal, which shares the screen's snackbar host and clears the billingLoading
 * flag the button sets.
 */
package ai.garvozo.feature.profile.view

import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.PlanCatalogEntryDto
import ai.garvozo.auth.PlanType
import ai.garvozo.auth.UserAccountDto
import ai.garvozo.feature.profile.data.BillingRepository
import ai.garvozo.feature.profile.viewmodel.PlansIntent
import ai.garvozo.feature.profile.viewmodel.PlansState
import ai.garvozo.feature.profile.viewmodel.PlansViewModel
import ai.garvozo.ui.components.ErrorRetryView
import ai.garvozo.ui.components.GarvozoAlertDialog
import ai.garvozo.ui.components.GarvozoDialogType
import ai.garvozo.ui.components.UserAvatar
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.action_cancel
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
import garvozo.composeapp.generated.resources.quota_bar_credits_label
import garvozo.composeapp.generated.resources.quota_bar_credits_unlimited
import garvozo.composeapp.generated.resources.user_name_fallback
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * Gives the display name for each plan type. This same map feeds planName, the plan cards and
 * dialogs, and the event collector's success texts.
 */
private val PLAN_NAMES = mapOf(PlanType.FREE to "Free", PlanType.PRO to "Pro", PlanType.MAX to "Max")

/** The display name of [plan], or its constant name when [names] has none. */
internal fun planName(names: Map<PlanType, String>, plan: PlanType): String = names[plan] ?: plan.name

/** An ISO instant or date as a medium local date; the text itself when it is neither. */
internal fun formatPendingDate(iso: String): String {
    // The text is first read as an instant and converted to a date in the system zone, so an
    // instant near midnight UTC can fall on the neighbouring local day. Failing that, only the
    // first ten characters are read as an ISO date, which also covers date-time text without a
    // zone. If both attempts fail, the original text is returned unchanged.
    val date = runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()
        ?: return iso
    // The medium format style and the default locale are both chosen at call time.
    return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()))
}

/**
 * The account (plan and credits), the plan catalogue with checkout or plan change, the
 * subscription's billing actions for paying members, and sign-out.
 */
@Composable
fun ProfileScreen(
    viewModel: PlansViewModel = koinInject(),
    authRepository: AuthRepository = koinInject(),
    billingRepository: BillingRepository = koinInject(),
) {
    val state by viewModel.state.collectAsState()
    // This is null until the account is known. Code below reads a null account as having no paid
    // membership and, on the cards, as the Free plan.
    val account by authRepository.accountInfo.collectAsState()
    // The screen creates one snackbar host and shares it with the event collector, the billing
    // portal opener, and the Scaffold that draws it.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val windowInfo = LocalWindowInfo.current
    // This flag is true from the Manage billing tap until OpenBillingPortal has received the
    // portal URL. The button stays disabled for that whole time.
    val billingLoading = remember { mutableStateOf(false) }

    // These three texts are English literals rather than string resources, and both the event
    // collector and the portal opener use them.
    val browserOpenFailedText = "The browser could not be opened."
    val copyLinkLabel = "Copy link"
    val linkCopiedText = "Link copied."
    // Looks up every snackbar message from resources and hands them to the event collector.
    val resolver = SnackbarTextResolver(
        errorGeneric = stringResource(Res.string.plans_change_error_generic),
        errorNoSubscription = stringResource(Res.string.plans_change_error_no_subscription),
        errorNotBillable = stringResource(Res.string.plans_change_error_not_billable),
        errorSamePlan = stringResource(Res.string.plans_change_error_same_plan),
        cancelPendingSuccess = stringResource(Res.string.plans_pending_cancel_success),
        cancelPendingNothing = stringResource(Res.string.plans_pending_cancel_nothing),
        cancelPendingError = stringResource(Res.string.plans_pending_cancel_error),
        cancelSubGenericSuccess = stringResource(Res.string.plans_cancel_subscription_success),
        cancelSubDatedTemplate = stringResource(Res.string.plans_cancel_subscription_success_dated),
        cancelSubNoSub = stringResource(Res.string.plans_cancel_subscription_error_no_sub),
        cancelSubNotBillable = stringResource(Res.string.plans_cancel_subscription_error_not_billable),
        reactivateSuccess = stringResource(Res.string.plans_reactivate_success),
        reactivateNothing = stringResource(Res.string.plans_reactivate_nothing),
    )

    // Loads the plans once for each view model instance. Recomposing the screen does not load them
    // again.
    LaunchedEffect(viewModel) { viewModel.dispatch(PlansIntent.LoadPlans) }
    // Collects events for as long as this view model stays in composition. The __PLAN__ and
    // __DATE__ placeholders in the templates are left for the collector to fill in. An applied
    // plan change triggers an account refresh, so the header and cards show the new plan.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(
            PlansEventCollector(
                resolver, snackbarHostState, browserOpenFailedText, copyLinkLabel, clipboardManager, linkCopiedText,
                onPlanChangeApplied = { authRepository.refreshAccountInfo() },
                upgradeSuccessTemplate = "You are now on the __PLAN__ plan.",
                downgradeSuccessTemplate = "Your plan changes to __PLAN__ on __DATE__.",
                planNamesByType = PLAN_NAMES,
            )
        )
    }
    // Regaining the window's focus refreshes the account, e.g. after paying in the browser.
    LaunchedEffect(windowInfo) {
        // snapshotFlow emits the current focus value first and then each change, and each value is
        // passed to FocusRefreshCollector.
        snapshotFlow { windowInfo.isWindowFocused }.collect(FocusRefreshCollector(authRepository))
    }
    // The opener is kept across recompositions and rebuilt only when billingRepository changes. It
    // keeps the scope, snackbar host, texts and clipboard it was first given.
    val openPortal = remember(billingRepository) {
        OpenBillingPortal(scope, billingRepository, snackbarHostState, browserOpenFailedText, copyLinkLabel, clipboardManager, linkCopiedText)
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Dimens.spacing_l),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing_m),
        ) {
            AccountHeader(account)
            Text("Plans", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The branches are checked in order: loading hides both the error and the catalogue,
            // and the catalogue appears only when there is neither.
            when {
                state.loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                state.errorMessage != null -> Box(Modifier.fillMaxWidth()) {
                    // The branch condition already ruled out null. The !! is needed because state
                    // is a delegated property, which cannot be smart-cast.
                    ErrorRetryView(onRetry = { viewModel.dispatch(PlansIntent.RetryLoad) }, description = state.errorMessage!!)
                }
                else -> state.entries.forEach { entry ->
                    PlanCard(entry, account, state.actionInFlight) { target ->
                        // A paying member changes plan in place; anyone else goes through checkout.
                        if (account?.hasPaidMembership == true) viewModel.dispatch(PlansIntent.OpenChangePlanDialog(target))
                        else viewModel.dispatch(PlansIntent.StartCheckout(target))
                    }
                }
            }
            // The billing actions appear only for a confirmed paid membership. A null account
            // hides them.
            if (account?.hasPaidMembership == true) {
                Text("Subscription", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_s)) {
                    // The flag is set before open() runs, which disables the button and blocks
                    // repeated taps until the repository returns.
                    OutlinedButton(
                        enabled = !billingLoading.value,
                        onClick = { billingLoading.value = true; openPortal.open(billingLoading) },
                    ) { Text("Manage billing") }
                    // This button and the next two are disabled while a plan action is in flight.
                    OutlinedButton(enabled = !state.actionInFlight, onClick = { viewModel.dispatch(PlansIntent.OpenCancelPendingDialog) }) {
                        Text("Cancel scheduled change")
                    }
                    OutlinedButton(enabled = !state.actionInFlight, onClick = { viewModel.dispatch(PlansIntent.OpenCancelSubscriptionDialog) }) {
                        Text("Cancel subscription")
                    }
                    // Reactivation is dispatched directly. The two cancel buttons above only open
                    // confirmation dialogs.
                    OutlinedButton(enabled = !state.actionInFlight, onClick = { viewModel.dispatch(PlansIntent.RevertCancellation) }) {
                        Text("Reactivate subscription")
                    }
                }
            }
            // Each tap creates a new SignOutAction and runs it in the screen's coroutine scope.
            TextButton(onClick = { SignOutAction(scope, authRepository).run() }) { Text("Sign out") }
        }
    }
    // The dialogs are composed outside the Scaffold, and their visibility comes entirely from
    // PlansState.
    PlansDialogs(state, viewModel)
}

@Composable
private fun AccountHeader(account: UserAccountDto?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing_m)) {
        // The name falls back from display name to email, and then to a resource text when the
        // account or both fields are missing.
        val name = account?.displayName ?: account?.email ?: stringResource(Res.string.user_name_fallback)
        UserAvatar(avatarUrl = account?.avatarUrl, name = name, size = Dimens.size_xxl)
        Column {
            Text(name, style = MaterialTheme.typography.titleMedium)
            // The email is shown as a second line only when a display name took the first line, so
            // it is never shown twice.
            account?.email?.takeIf { account.displayName != null }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            account?.plan?.let { Text("Plan: ${planName(PLAN_NAMES, it)}", style = MaterialTheme.typography.bodyMedium) }
            // An unlimited balance shows the unlimited label instead of the available number.
            account?.credits?.let { credits ->
                val amount = if (credits.isUnlimited) stringResource(Res.string.quota_bar_credits_unlimited) else credits.available.toString()
                Text("${stringResource(Res.string.quota_bar_credits_label)}: $amount", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun PlanCard(entry: PlanCatalogEntryDto, account: UserAccountDto?, actionInFlight: Boolean, onChoose: (PlanType) -> Unit) {
    // A missing account or plan counts as Free. Before the account loads, the Free card therefore
    // reads "Current plan".
    val current = (account?.plan ?: PlanType.FREE) == entry.plan
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(Dimens.spacing_m), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(planName(PLAN_NAMES, entry.plan), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(entry.priceLabel, style = MaterialTheme.typography.bodyMedium)
                Text("${entry.monthlyCredits} credits a month", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            when {
                // A Free card that is not the current plan gets no button, because neither branch
                // matches it.
                current -> Text("Current plan", color = MaterialTheme.colorScheme.primary)
                // Leaving a paid plan for Free is a cancellation, not a checkout.
                entry.plan != PlanType.FREE -> Button(enabled = !actionInFlight, onClick = { onChoose(entry.plan) }) {
                    // Only the label depends on membership here. The onChoose callback decides
                    // between a plan change and checkout.
                    Text(if (account?.hasPaidMembership == true) "Change plan" else "Upgrade")
                }
            }
        }
    }
}

@Composable
private fun PlansDialogs(state: PlansState, viewModel: PlansViewModel) {
    // The shared cancel label is read once and used for every dialog below.
    val cancel = stringResource(Res.string.action_cancel)
    // The change dialog is shown while a target plan is pending and closes when the view model
    // clears it.
    state.pendingChangeTarget?.let { target ->
        val preview = state.changePreview
        // For example, an immediate change with an amount label adds the charge sentence. A
        // scheduled change with a date adds that date formatted by formatPendingDate. With no
        // preview, or a missing amount or date, nothing is added.
        val detail = when {
            preview == null -> ""
            preview.effectiveImmediately -> preview.amountDueLabel?.let { " You are charged $it now." } ?: ""
            else -> preview.effectiveAt?.let { " It takes effect on ${formatPendingDate(it)}." } ?: ""
        }
        // Confirming sends the same target the dialog was opened for.
        GarvozoAlertDialog(
            title = "Change plan",
            message = "Change to the ${planName(PLAN_NAMES, target)} plan?$detail",
            onDismiss = { viewModel.dispatch(PlansIntent.DismissChangePlanDialog) },
            onConfirm = { viewModel.dispatch(PlansIntent.ConfirmChangePlan(target)) },
            confirmText = "Change plan",
            dismissText = cancel,
        )
    }
    // This dialog passes no confirmText, so the dialog component's default label is used.
    if (state.showCancelPendingDialog) {
        GarvozoAlertDialog(
            title = "Cancel scheduled change",
            message = "Keep your current plan and drop the scheduled change?",
            onDismiss = { viewModel.dispatch(PlansIntent.DismissCancelPendingDialog) },
            onConfirm = { viewModel.dispatch(PlansIntent.ConfirmCancelPending) },
            dismissText = cancel,
        )
    }
    // The Warning type sets this dialog apart from the plain change and cancel-pending dialogs.
    if (state.showCancelSubscriptionDialog) {
        GarvozoAlertDialog(
            title = "Cancel subscription",
            message = "Your subscription ends at the close of the current period.",
            type = GarvozoDialogType.Warning,
            onDismiss = { viewModel.dispatch(PlansIntent.DismissCancelSubscriptionDialog) },
            onConfirm = { viewModel.dispatch(PlansIntent.ConfirmCancelSubscription) },
            confirmText = "Cancel subscription",
            dismissText = cancel,
        )
    }
}
