// Stand-in for the backend's telemetry paths (device profile, local session stats) and sinks for
// what the PostHog and Sentry client libraries send when GARVOZO_POSTHOG_HOST and SENTRY_DSN point
// here: analytics batches and crash-report envelopes are accepted, logged and kept in the store.
package standin

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The request body as text; both client libraries may gzip it. */
private suspend fun ApplicationCall.bodyText(): String {
    val bytes = receive<ByteArray>()
    val gzipped = request.headers[HttpHeaders.ContentEncoding]?.contains("gzip") == true
    return (if (gzipped) GZIPInputStream(bytes.inputStream()).readBytes() else bytes).decodeToString()
}

private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.contentOrNull

fun Route.telemetryRoutes(store: Store) {
    post("/telemetry/device") {
        val user = call.authenticatedUser(store) ?: return@post
        val body = call.receive<JsonObject>()
        val deviceId = body.text("deviceId")
        if (deviceId.isNullOrBlank()) {
            return@post call.respond(HttpStatusCode.BadRequest, buildJsonObject { put("error", "deviceId is required") })
        }
        store.devices[deviceId] = TelemetryRecord(user.id, body)
        println("[stand-in] device $deviceId of ${user.email}: $body")
        call.respond(HttpStatusCode.NoContent)
    }

    patch("/telemetry/sessions/{id}/local") {
        val user = call.authenticatedUser(store) ?: return@patch
        val id = call.parameters["id"].orEmpty()
        if (store.meetings[id]?.userId != user.id) {
            return@patch call.respond(HttpStatusCode.NotFound, buildJsonObject { put("error", "session not found") })
        }
        val body = call.receive<JsonObject>()
        store.sessionTelemetry[id] = TelemetryRecord(user.id, body)
        println("[stand-in] local stats of session $id: $body")
        call.respond(HttpStatusCode.NoContent)
    }

    // PostHog: a batch of events ({"api_key", "batch": [{"event", "distinct_id", "properties"}]}).
    post("/batch") {
        val batch = standInJson.parseToJsonElement(call.bodyText()).jsonObject
        batch["batch"]?.jsonArray?.forEach { element ->
            val event = element.jsonObject
            store.analyticsEvents += event
            println("[stand-in] analytics ${event.text("event")} from ${event.text("distinct_id")}: ${event["properties"]}")
        }
        call.respond(buildJsonObject { put("status", 1) })
    }

    // PostHog asks for feature flags; the program uses none.
    post("/flags/") {
        call.respond(buildJsonObject {
            put("flags", buildJsonObject { })
            put("featureFlags", buildJsonObject { })
            put("featureFlagPayloads", buildJsonObject { })
            put("errorsWhileComputingFlags", false)
        })
    }

    // Sentry: an envelope (a header line, then per item a header line and a payload line).
    post("/api/{project}/envelope/") {
        val envelope = call.bodyText()
        store.crashEnvelopes += envelope
        val lines = envelope.lines().filter { it.isNotBlank() }
        val header = runCatching { standInJson.parseToJsonElement(lines.first()).jsonObject }.getOrNull()
        val items = lines.drop(1).mapNotNull { line ->
            runCatching { standInJson.parseToJsonElement(line).jsonObject.text("type") }.getOrNull()
        }
        println("[stand-in] crash report envelope ${header?.text("event_id")} for project ${call.parameters["project"]}: $items")
        lines.drop(1).filter { it.contains("\"exception\"") }.forEach { line ->
            val event = standInJson.parseToJsonElement(line).jsonObject
            val exception = event["exception"]?.jsonObject?.get("values")?.jsonArray?.lastOrNull()?.jsonObject
            println("[stand-in] crash report: ${exception?.text("type")}: ${exception?.text("value")}, " +
                "user ${event["user"]?.jsonObject?.text("id")}, tags ${event["tags"]}")
        }
        call.respond(buildJsonObject { header?.text("event_id")?.let { put("id", it) } })
    }
}
