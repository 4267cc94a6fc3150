/*
 * On each emitted account, passes its plan name to Sentry and to analytics as "plan", using "ANON"
 * when either is null.
 */
package ai.garvozo

import ai.garvozo.auth.UserAccountDto
import ai.garvozo.telemetry.SentryService
import ai.garvozo.telemetry.analyticsRegister
import kotlinx.coroutines.flow.FlowCollector

object PlanCollector : FlowCollector<UserAccountDto?> {
    override suspend fun emit(value: UserAccountDto?) {
        val plan = value?.plan?.name
        SentryService.setUserPlan(plan)
        analyticsRegister(mapOf("plan" to (plan ?: "ANON")))
    }
}
