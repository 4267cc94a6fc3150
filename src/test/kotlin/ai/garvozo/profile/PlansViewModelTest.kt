/*
 * Drives PlansViewModel for a signed-in account with no paid plan, checking its state and the
 * one-off events it emits. The view model runs in the test's runBlocking scope, and each
 * events.first() waits for the next event, so the reads must follow dispatch order. Any call on
 * the AuthRepository proxy throws.
 */
package ai.garvozo.profile

import ai.garvozo.StandIn
import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.PlanType
import ai.garvozo.feature.profile.data.BillingRepository
import ai.garvozo.feature.profile.data.PlansRepository
import ai.garvozo.feature.profile.viewmodel.PlansEvent
import ai.garvozo.feature.profile.viewmodel.PlansIntent
import ai.garvozo.feature.profile.viewmodel.PlansViewModel
import ai.garvozo.feature.profile.viewmodel.SnackbarMessage
import ai.garvozo.net.ApiEndpoints
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.plans_cancel_subscription_error_no_sub
import garvozo.composeapp.generated.resources.plans_change_error_no_subscription
import garvozo.composeapp.generated.resources.plans_pending_cancel_nothing
import garvozo.composeapp.generated.resources.plans_reactivate_nothing
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PlansViewModelTest {
    /**
     * The client is made with each test instance, so each test signs in its own user.
     */
    private val client = StandIn.signedInClient().first

    /**
     * A test-only AuthRepository: SupabaseAuthRepository follows the process-wide sign-in that SignInTest drives in
     * this JVM. Account refreshes after a billing success are its only calls; they fail here and are swallowed.
     */
    private val auth = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthRepository::class.java)) { _, m, _ ->
        error("not signed in through AuthRepository: ${m.name}")
    } as AuthRepository

    /**
     * The receiver is the runBlocking scope, so the view model's coroutines run there and the test
     * waits for them before ending.
     */
    private fun CoroutineScope.viewModel() = PlansViewModel(PlansRepository(client), BillingRepository(client), auth, this)

    @Test
    fun `the plans load, and a change of plan on the unpaid account shows the no-subscription message`() = runBlocking {
        val vm = viewModel()
        vm.dispatch(PlansIntent.LoadPlans)
        val loaded = vm.state.first { !it.loading }
        assertEquals(null, loaded.errorMessage)
        assertEquals(listOf(PlanType.FREE, PlanType.PRO, PlanType.MAX), loaded.entries.map { it.plan })

        vm.dispatch(PlansIntent.ConfirmChangePlan(PlanType.PRO))
        assertEquals(PlansEvent.ShowSnackbar(SnackbarMessage.Res(Res.string.plans_change_error_no_subscription)), vm.events.first())
        // A refused action leaves actionInFlight false.
        assertFalse(vm.state.value.actionInFlight)
    }

    @Test
    fun `the unpaid account's subscription actions are refused, and checkout opens a page that leaves it FREE`() = runBlocking {
        val vm = viewModel()
        // Each refused intent is paired with the snackbar message it should emit first.
        val refusals = listOf(
            PlansIntent.ConfirmCancelSubscription to Res.string.plans_cancel_subscription_error_no_sub,
            PlansIntent.RevertCancellation to Res.string.plans_reactivate_nothing,
            PlansIntent.ConfirmCancelPending to Res.string.plans_pending_cancel_nothing,
        )
        for ((intent, message) in refusals) {
            vm.dispatch(intent)
            // Each pass reads one event per intent, so the extra PlanChangeApplied is read after
            // the loop.
            assertEquals(PlansEvent.ShowSnackbar(SnackbarMessage.Res(message)), vm.events.first(), "$intent")
            assertFalse(vm.state.value.actionInFlight)
        }
        assertEquals(PlansEvent.PlanChangeApplied, vm.events.first()) // sent even when nothing was pending

        vm.dispatch(PlansIntent.StartCheckout(PlanType.PRO))
        // StartCheckout emits the checkout URL rather than opening it, so the test fetches the
        // page itself.
        val url = (vm.events.first() as PlansEvent.OpenCheckout).url
        assertTrue(client.get(url).bodyAsText().contains("takes no payment"))
        // The account stays FREE after checkout.
        assertTrue(client.get("${ApiEndpoints.http}/account/me").bodyAsText().contains("\"plan\":\"FREE\""))
    }
}
