// Stand-in for the backend's plan catalogue, billing paths and the summary-language list. Billing
// answers unpaid: checkout gives a page that never takes payment, so an account never gets a
// subscription here, and every subscription call refuses as for an account without one
// (400 no_active_subscription, 404 where nothing is pending). Only test code may make an account
// paid (Account.hasPaidMembership); the calls then act on that subscription.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The catalogue, in order: plan, price as shown, credits a month. */
private val PLANS = listOf(Triple("FREE", "Free", 0), Triple("PRO", "$12 / month", 1200), Triple("MAX", "$29 / month", 4000))

/** Languages that summaries can be written in. */
private val SUMMARY_LANGUAGES = listOf(
    "en" to "English", "pt" to "Portuguese", "es" to "Spanish", "fr" to "French", "de" to "German", "it" to "Italian",
)

private fun errorBody(key: String) = buildJsonObject { put("error", key) }

private fun ApplicationCall.baseUrl() = "http://${request.host()}:${request.port()}"

/** The end of the current billing period: a plan change or cancellation takes effect then. */
private fun periodEnd() = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()

/** The plan a billing body names, or null after answering 400. */
private suspend fun ApplicationCall.requestedPlan(): String? {
    val plan = runCatching { receive<JsonObject>()["planType"]?.jsonPrimitive?.content }.getOrNull()
    if (PLANS.any { it.first == plan }) return plan
    respond(HttpStatusCode.BadRequest, errorBody("invalid_plan"))
    return null
}

fun Route.billingRoutes(store: Store) {
    get("/api/languages") {
        call.authenticatedUser(store) ?: return@get
        call.respond(buildJsonArray { SUMMARY_LANGUAGES.forEach { (code, name) -> add(buildJsonObject { put("code", code); put("name", name) }) } })
    }

    get("/plans") {
        call.authenticatedUser(store) ?: return@get
        call.respond(buildJsonObject {
            put("plans", buildJsonArray {
                PLANS.forEach { (plan, price, credits) ->
                    add(buildJsonObject { put("plan", plan); put("priceLabel", price); put("monthlyCredits", credits) })
                }
            })
        })
    }

    post("/billing/checkout") {
        val user = call.authenticatedUser(store) ?: return@post
        val plan = call.requestedPlan() ?: return@post
        if (plan == "FREE" || store.account(user.id).plan == plan) {
            return@post call.respond(HttpStatusCode.BadRequest, errorBody("same_as_current_plan"))
        }
        call.respond(buildJsonObject { put("checkoutUrl", "${call.baseUrl()}/billing/checkout/page?plan=$plan") })
    }

    // The page the browser opens: it takes no payment, so the plan never changes.
    get("/billing/checkout/page") {
        val plan = call.request.queryParameters["plan"].orEmpty().filter { it.isLetter() }
        call.respondText(
            "<html><body><h1>Stand-in checkout: $plan</h1><p>This stand-in takes no payment. Your plan stays as it is.</p></body></html>",
            ContentType.Text.Html,
        )
    }

    get("/billing/portal") {
        val user = call.authenticatedUser(store) ?: return@get
        if (!store.account(user.id).hasPaidMembership) return@get call.respond(HttpStatusCode.BadRequest, errorBody("no_active_subscription"))
        call.respond(buildJsonObject { put("portalUrl", "${call.baseUrl()}/billing/portal/page") })
    }

    get("/billing/portal/page") {
        call.respondText("<html><body><h1>Stand-in billing portal</h1><p>Nothing can be changed here.</p></body></html>", ContentType.Text.Html)
    }

    post("/billing/change-plan/preview") {
        val user = call.authenticatedUser(store) ?: return@post
        val plan = call.requestedPlan() ?: return@post
        val account = store.account(user.id)
        if (!account.hasPaidMembership) return@post call.respond(HttpStatusCode.BadRequest, errorBody("no_active_subscription"))
        if (account.plan == plan) return@post call.respond(HttpStatusCode.BadRequest, errorBody("same_as_current_plan"))
        val upgrade = PLANS.indexOfFirst { it.first == plan } > PLANS.indexOfFirst { it.first == account.plan }
        call.respond(buildJsonObject {
            put("effectiveImmediately", upgrade)
            if (upgrade) put("amountDueLabel", PLANS.first { it.first == plan }.second) else put("effectiveAt", periodEnd())
        })
    }

    post("/billing/change-plan") {
        val user = call.authenticatedUser(store) ?: return@post
        val plan = call.requestedPlan() ?: return@post
        val account = store.account(user.id)
        if (!account.hasPaidMembership) return@post call.respond(HttpStatusCode.BadRequest, errorBody("no_active_subscription"))
        if (account.plan == plan) return@post call.respond(HttpStatusCode.BadRequest, errorBody("same_as_current_plan"))
        // An upgrade applies at once; a downgrade waits for the end of the period.
        if (PLANS.indexOfFirst { it.first == plan } > PLANS.indexOfFirst { it.first == account.plan }) {
            account.plan = plan
            store.pendingPlanChanges.remove(user.id)
            return@post call.respond(buildJsonObject { put("effectiveImmediately", true) })
        }
        val at = periodEnd()
        store.pendingPlanChanges[user.id] = plan
        call.respond(buildJsonObject { put("effectiveImmediately", false); put("scheduledFor", at); put("pendingPlan", plan) })
    }

    delete("/billing/pending-change") {
        val user = call.authenticatedUser(store) ?: return@delete
        if (store.pendingPlanChanges.remove(user.id) == null) return@delete call.respond(HttpStatusCode.NotFound, errorBody("nothing_pending"))
        call.respond(buildJsonObject { put("ok", true) })
    }

    post("/billing/cancel") {
        val user = call.authenticatedUser(store) ?: return@post
        if (!store.account(user.id).hasPaidMembership) return@post call.respond(HttpStatusCode.BadRequest, errorBody("no_active_subscription"))
        val at = store.cancellations.getOrPut(user.id) { periodEnd() }
        call.respond(buildJsonObject { put("ok", true); put("scheduledAt", at) })
    }

    post("/billing/cancel/revert") {
        val user = call.authenticatedUser(store) ?: return@post
        if (store.cancellations.remove(user.id) == null) return@post call.respond(HttpStatusCode.NotFound, errorBody("nothing_to_revert"))
        call.respond(buildJsonObject { put("ok", true) })
    }
}
