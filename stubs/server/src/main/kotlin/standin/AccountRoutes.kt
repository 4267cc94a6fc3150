// Stand-in for the backend's account path. Billing answers unpaid: an account is FREE, with no
// credits and no paid membership, unless test code changes the store directly.
package standin

import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Credit costs of each feature, as the account lists them. */
val FEATURE_COSTS = linkedMapOf(
    "STREAM_PER_MINUTE" to 13,
    "BATCH_PER_MINUTE" to 8,
    "FULL_SUMMARY_BASE" to 16,
    "PARTIAL_SUMMARY" to 4,
    "DOC_GENERATE" to 8,
    "CHAT_MESSAGE" to 6,
)

fun Route.accountRoutes(store: Store) {
    get("/account/me") {
        val user = call.authenticatedUser(store) ?: return@get
        val account = store.account(user.id)
        call.respond(buildJsonObject {
            put("plan", account.plan)
            put("email", user.email)
            put("displayName", user.email.substringBefore('@'))
            putJsonObject("credits") {
                put("available", account.creditsAvailable)
                put("limit", account.creditsLimit)
                put("consumed", account.creditsConsumed)
                put("isUnlimited", account.isUnlimited)
            }
            putJsonObject("estimates") {
                val perMinute = { id: String -> if (account.isUnlimited) null else account.creditsAvailable / FEATURE_COSTS.getValue(id) }
                perMinute("STREAM_PER_MINUTE")?.let { put("streamMinutesRemaining", it) }
                perMinute("BATCH_PER_MINUTE")?.let { put("batchMinutesRemaining", it) }
                perMinute("DOC_GENERATE")?.let { put("docsRemaining", it) }
                perMinute("FULL_SUMMARY_BASE")?.let { put("summariesRemaining", it) }
            }
            putJsonObject("planDefinition") { put("maxSessionSeconds", account.maxSessionSeconds()) }
            put("featureCosts", buildJsonArray {
                FEATURE_COSTS.forEach { (id, cost) -> add(buildJsonObject { put("id", id); put("creditCost", cost) }) }
            })
            put("hasPaidMembership", account.hasPaidMembership)
        })
    }
}
