/*
 * Wraps the backend billing endpoints, turning each HTTP reply into a nullable value or an outcome
 * type instead of passing exceptions to callers. Each method sends one request through the shared
 * HttpClient to a path under the ApiEndpoints base address and treats any 2xx status as success.
 * Transport errors, unexpected statuses and bodies that fail to decode all map to a failure value.
 * The cancel and change-plan calls also read 400 bodies through a lenient Json instance and pick a
 * specific outcome from the server's error key. Both fields are read-only, so no state is carried
 * between calls and they may be made in any order.
 */
package ai.garvozo.feature.profile.data

import ai.garvozo.auth.ChangePlanPreviewDto
import ai.garvozo.auth.PlanType
import ai.garvozo.net.ApiEndpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

class BillingRepository(private val httpClient: HttpClient) {
    private val baseUrl = ApiEndpoints.http

    /**
     * Only the manual 400 parsing uses this instance. ignoreUnknownKeys lets an error body carry
     * fields beyond those declared in ServerErrorResponse without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun getCheckoutUrl(planType: PlanType): String? {
        return try {
            val response = httpClient.post("$baseUrl/billing/checkout") {
                contentType(ContentType.Application.Json)
                // The body is built by hand from the enum constant's name, so the server receives
                // exactly that name as planType.
                setBody("""{"planType":"${planType.name}"}""")
            }
            // Any status from 200 to 299 counts as success. A non-2xx reply, a decode failure or a
            // thrown request all give null, so callers cannot tell these cases apart.
            if (response.status.value in 200..299) {
                response.body<CheckoutResponse>().checkoutUrl
            } else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getPortalUrl(): String? {
        return try {
            val response = httpClient.get("$baseUrl/billing/portal")
            if (response.status.value in 200..299) {
                response.body<PortalResponse>().portalUrl
            } else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun cancelSubscription(): CancelSubscriptionOutcome {
        // The catch returns early, so the response used below always comes from a completed
        // request.
        val response = try {
            httpClient.post("$baseUrl/billing/cancel")
        } catch (e: Exception) {
            return CancelSubscriptionOutcome.Failure
        }

        return when {
            response.status.value in 200..299 -> {
                try {
                    // A 2xx reply without a scheduledAt field still decodes, as Scheduled(null).
                    CancelSubscriptionOutcome.Scheduled(response.body<CancelSubscriptionResponse>().scheduledAt)
                } catch (e: Exception) {
                    CancelSubscriptionOutcome.Failure
                }
            }
            // Only a 400 reply is read for an error key. Every other non-2xx status becomes
            // Failure without reading the body.
            response.status.value == 400 -> {
                // An unreadable body falls back to "", which then fails to decode and yields no error key.
                val bodyText = try { response.body<String>() } catch (e: Exception) { "" }
                val errorKey = try {
                    json.decodeFromString<ServerErrorResponse>(bodyText).error
                } catch (e: Exception) {
                    null
                }
                // A missing key, an unrecognised key, or a body that fails to decode (null key)
                // all fall through to Failure.
                when (errorKey) {
                    "no_active_subscription" -> CancelSubscriptionOutcome.NoActiveSubscription
                    "subscription_not_billable" -> CancelSubscriptionOutcome.NotBillable
                    else -> CancelSubscriptionOutcome.Failure
                }
            }
            else -> CancelSubscriptionOutcome.Failure
        }
    }

    suspend fun revertCancellation(): RevertCancelOutcome {
        val response = try {
            httpClient.post("$baseUrl/billing/cancel/revert")
        } catch (e: Exception) {
            return RevertCancelOutcome.Failure
        }

        return when {
            response.status.value in 200..299 -> RevertCancelOutcome.Success
            // A 404 is read as there being no cancellation to revert, which is kept separate from
            // a general Failure.
            response.status.value == 404 -> RevertCancelOutcome.NothingToRevert
            else -> RevertCancelOutcome.Failure
        }
    }

    suspend fun cancelPendingChange(): CancelPendingOutcome {
        val response = try {
            httpClient.delete("$baseUrl/billing/pending-change")
        } catch (e: Exception) {
            return CancelPendingOutcome.Failure
        }

        return when {
            response.status.value in 200..299 -> CancelPendingOutcome.Success
            // As in revertCancellation, a 404 maps to NothingToCancel, not to Failure.
            response.status.value == 404 -> CancelPendingOutcome.NothingToCancel
            else -> CancelPendingOutcome.Failure
        }
    }

    suspend fun changePlan(planType: PlanType): ChangePlanOutcome {
        val response = try {
            httpClient.post("$baseUrl/billing/change-plan") {
                contentType(ContentType.Application.Json)
                setBody("""{"planType":"${planType.name}"}""")
            }
        } catch (e: Exception) {
            return ChangePlanOutcome.Failure
        }

        return when {
            response.status.value in 200..299 -> {
                // A decode error becomes null so that the when below can treat it as Failure.
                val parsed = try { response.body<ChangePlanResponse>() } catch (e: Exception) { null }
                when {
                    parsed == null -> ChangePlanOutcome.Failure
                    // This branch is checked first, so a reply with effectiveImmediately true
                    // counts as UpgradeApplied even if scheduledFor is also set.
                    parsed.effectiveImmediately -> ChangePlanOutcome.UpgradeApplied
                    parsed.scheduledFor != null -> ChangePlanOutcome.DowngradeScheduled(
                        targetPlan = parsed.pendingPlan ?: planType,
                        effectiveAtIso = parsed.scheduledFor,
                    )
                    else -> ChangePlanOutcome.Failure
                }
            }
            response.status.value == 400 -> {
                // An unreadable body falls back to "", which then fails to decode and yields no error key.
                val bodyText = try { response.body<String>() } catch (e: Exception) { "" }
                val errorKey = try {
                    json.decodeFromString<ServerErrorResponse>(bodyText).error
                } catch (e: Exception) {
                    null
                }
                // The same error key is matched here as in cancelSubscription, but this method
                // adds same_as_current_plan and returns its own outcome type.
                when (errorKey) {
                    "same_as_current_plan" -> ChangePlanOutcome.SameAsCurrentPlan
                    "subscription_not_billable" -> ChangePlanOutcome.SubscriptionNotBillable
                    "no_active_subscription" -> ChangePlanOutcome.NoActiveSubscription
                    else -> ChangePlanOutcome.Failure
                }
            }
            else -> ChangePlanOutcome.Failure
        }
    }

    suspend fun previewChangePlan(planType: PlanType): ChangePlanPreviewDto? {
        val response = try {
            httpClient.post("$baseUrl/billing/change-plan/preview") {
                contentType(ContentType.Application.Json)
                setBody("""{"planType":"${planType.name}"}""")
            }
        } catch (e: Exception) {
            return null
        }
        // Unlike the outcome-returning methods, this one collapses every non-2xx status into null
        // and reads no error key.
        if (response.status.value !in 200..299) return null
        return try { response.body<ChangePlanPreviewDto>() } catch (e: Exception) { null }
    }
}
